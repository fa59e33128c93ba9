/*
 * Public-field holder for one file's local path, MD5, download URL, version and state.
 */
package app.device;

/**
 * 文件对象信息
 *
 */
public class FileItem {
    public String fileName;
    public String localFilePath;
    public String md5Code;
    public String downloadUrl;
    public String upVersion;
    public int    fileState;
}
