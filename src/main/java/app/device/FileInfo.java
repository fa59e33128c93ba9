/*
 * Holds one remote media file's URL, size, name and time, all kept as strings.
 */
package app.device;

public class FileInfo {
    /**
     * 远程媒体文件Url
     */
    public String fileUrl;
    /**
     * 远程媒体文件大小
     */
    public String fileSize;
    /**
     * 远程媒体文件名
     */
    public String fileName;
    /**
     * 远程媒体文件时间
     */
    public String fileTime;

}
