/*
 * Helpers for sport track files kept under the storage manager's sport cache and temp directories.
 * Several methods look for a 14-digit numeric segment in the yyyyMMddHHmmss pattern inside
 * underscore-separated names. normalizeFileName builds from it the short key that deleteSportFile
 * uses to find "normal_" or "sr_" prefixed .gpx files, and parseTimestamp and
 * formatTimestampFromName turn it into epoch or display time. Download and rename run on their own
 * VRunnable threads, so callers return before the work is done. isSportFileName judges a name by
 * an "H" in its last segment, and normalizeSportFileName and getDisplayName branch on that result.
 */
package app.sport;

import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import listeners.DownloadListener;
import app.download.http.HttpDownloader;
import app.status.StorageManager;
import errors.CodeException;

public class SportFileUtils {

    /**
     * 格式化时间
     * 
     * @param time
     * @param format
     */
    public static String formatDate(long time, String format) {
        // A new SimpleDateFormat is built on each call because the class is not thread-safe;
        // Locale.ENGLISH keeps any month or day names the same whatever the device locale is, and
        // format(Object) takes the long as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        return sdf.format(time);
    }

    /*
     * 删除运动相关文件
     */
    public static void deleteSportFile(String sportFileName) {
        if (StringUtils.isEmpty(sportFileName)) {
            return;
        }
        // The name is first cut down to its timestamp key, so "cam_<14 digits>_0" becomes "<14
        // digits>_0" and the file probed is "normal_<14 digits>_0.gpx" in the sport cache
        // directory.
        String localsportFileName = normalizeFileName(sportFileName);
        String filePath = StorageManager.sportCacheDir + "normal_" + localsportFileName + ".gpx";
        VLog.v("SportUtils", "deleteSportFile:" + sportFileName + " " + filePath);
        File file = new File(filePath);
        // Only one file is removed: when the "normal_" file exists the method returns at once and
        // never looks for the "sr_" one.
        if (file.exists()) {
            file.delete();
            return;
        }
        filePath = StorageManager.sportCacheDir + "sr_" + localsportFileName + ".gpx";
        VLog.v("SportUtils", "deleteSportFile:" + sportFileName + " " + filePath);
        file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 下载运动相关文件
     * 
     * @param url
     * @param outFolderFile
     * @param callback
     */
    public static void downloadSportFile(String url, final  File outFolderFile, final VCallBack callback) {
        // The whole download runs on a separate named thread, so the callback is invoked off the
        // caller's thread.
        new VRunnable("down_sport_file") {
            @Override
            public void vrun() {
                DownloadListener downloadList = new DownloadListener() {
                    @Override
                    public void onSuccess(String path) {
                        File tmpFile = new File(path);
                        // A result under 100 bytes is treated as a failed download, for example an
                        // error page saved as the file, and is deleted and reported as false.
                        if (tmpFile.length() < 100) {
                            tmpFile.delete();
                            VLog.e("SportUtils", path + " file length exception.");
                            callback.callBack(false);
                            return;
                        }
                        VLog.v("SportUtils", "onFinish downedFile:" + path);
                        // A usable file is unzipped into the sport temp directory; if unzipping
                        // fails the archive is deleted and false is reported, otherwise true.
                        boolean ret = CommonUtil.unZip(path, StorageManager.sportTmpDir, true);
                        if (!ret) {
                            FileUtils.deleteFile(path);
                            VLog.e("SportUtils", path + " unTar fail. delete it.");
                            callback.callBack(false);
                        } else {
                            callback.callBack(true);
                        }
                    }

                    @Override
                    public void onCancel(String newUrl) {
                    }

                    @Override
                    public void onProgress(long downedSize) {
                    }

                    @Override
                    public void onStart(long fileSize) {
                    }

                    @Override
                    public void onError(CodeException e) {
                        VLog.e("SportUtils", " file download error" + e);
                    }

                    @Override
                    public boolean isCancelled() {
                        // Always reports not cancelled, so the downloader runs to the end.
                        return false;
                    }
                };
                HttpDownloader downloader = new HttpDownloader();
                try {
                    downloader.download(url, outFolderFile, downloadList, true);                        

                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException thrown while starting the download is reported to the
                    // callback as false.
                    callback.callBack(false);
                }
            }
        }.start();
    }

    /**
     * 重命名运动相关文件
     * 
     * @param originFile
     * @param targetFile
     */
    public static void renameSportFile(String originFile, String targetFile) {
        // The parameters are copied into final locals so the anonymous VRunnable can capture them.
        final String fileStr = originFile;
        final String targetFileStr = targetFile;
        new VRunnable("sport_file_rename") {
            @Override
            public void vrun() {
                File outFolderFile = new File(fileStr);
                if (!outFolderFile.exists()) {
                    VLog.v("SportUtils", "outFolderFile.exists() = false");
                    return;
                }
                File newFile = new File(targetFileStr);
                // The rename happens later on the background thread and its boolean result is not
                // checked, so the caller cannot tell whether it took place.
                outFolderFile.renameTo(newFile);
            }
        }.start();
    }

    /**
     * 获取轨迹文件的最后一行
     * 
     * @param path
     * @return Last_Line
     */
    public static String readLastLine(String path) {
        RandomAccessFile accessFile = null;
        String Last_Line = "";
        try {
            // Walks backwards one byte at a time from the end of the file until it finds a '\n',
            // then reads the line after it; readLine turns each byte into one char, so multi-byte
            // text is not decoded as UTF-8.
            accessFile = new RandomAccessFile(path, "r");
            long len = accessFile.length();
            // An empty file returns an empty string without seeking.
            if (len == 0)
                return "";
            // The index is lowered before the first read, so the final byte (normally the trailing
            // newline) is skipped. For "a\nbc\n" (length 5) the reads are at 3 'c', 2 'b', 1 '\n',
            // and readLine then returns "bc". If no newline is found before index 0 the result
            // stays "".
            long lastCharindex = len - 1;
            while (lastCharindex > 0) {
                lastCharindex--;
                accessFile.seek(lastCharindex);
                if (accessFile.readByte() == '\n') {
                    Last_Line = accessFile.readLine();
                    break;
                }
            }
            accessFile.close();
        } catch (Exception e) {
            // Any I/O error is logged and whatever was read so far, usually "", is returned.
            e.printStackTrace();
        }
        return Last_Line;
    }

    /**
     * 从文件名中获取时间戳
     * 
     * @param fileName
     * @return
     */
    public static long parseTimestamp(String fileName) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        long timeStamp = 0;
        try {
            // Only the text before the first underscore is parsed, in the device time zone; parse
            // may stop before the end of the string, so extra characters after a valid prefix are
            // ignored.
            Date d = simpleDateFormat.parse(fileName.split("_")[0]);
            timeStamp = d.getTime();
        } catch (Exception e) {
            // 假设当前时间为发生时间
            timeStamp = System.currentTimeMillis();
        }
        return timeStamp;
    }

    /**
     * 将文件名中时间字符串转换成格式化好的时间显示字符串
     * 
     * @param sportFileName
     * @return
     */
    public static String formatTimestampFromName(final String sportFileName) {
        int i = -1;
        String[] tmpStr = sportFileName.split("_");
        for (int j = 0; j < tmpStr.length; j++) {
            // The first segment that is exactly 14 digits is taken as the timestamp, wherever it
            // sits in the name.
            if (tmpStr[j].length() == 14 && StringUtils.isNumeric(tmpStr[j])) {
                i = j;
                break;
            }
        }
        String needStr = sportFileName;
        if (i != -1) {
            needStr = tmpStr[i];
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        long timeStamp = 0;
        // With no 14-digit segment the timestamp stays 0 and the result is the start of the epoch
        // in the device time zone; only a segment that fails to parse falls back to the current
        // time.
        if (i != -1) {
            try {
                Date d = simpleDateFormat.parse(needStr);
                timeStamp = d.getTime();
            } catch (Exception e) {
                timeStamp = System.currentTimeMillis();
            }
        }

        return formatDate(timeStamp, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 格式化运动文件名
     * 
     * @param name
     * @return
     */
    public static String normalizeFileName(String name) {
        // Works on the name returned by FileUtils.getUrlFileName; a name with no 14-digit segment
        // comes back from that call unchanged.
        String outName = FileUtils.getUrlFileName(name);
        int i = -1;
        String[] splitStr = outName.split("_");
        for (int j = 0; j < splitStr.length; j++) {
            if (splitStr[j].length() == 14 && StringUtils.isNumeric(splitStr[j])) {
                i = j;
                break;
            }
        }
        if (i != -1) {
            outName = splitStr[i];
            // 处理__0的情况
            if (splitStr.length == i + 3) {
                outName = outName + "_" + splitStr[i + 1] + "_" + splitStr[i + 2];
            }
            if (splitStr.length == i + 2) {
                outName = outName + "_" + splitStr[i + 1];
            }

        }
        return outName;
    }
    
    public static boolean isSportFileName(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        // Only the last underscore segment is tested, upper-cased, for any "H", so "x_h1.mp4"
        // counts as a sport name, and so does "x_1.html" because its extension holds an "h".
        String[] splitStr = fileName.split("_");
		if (splitStr.length > 0) {
			String tag = splitStr[splitStr.length - 1];
			if (!StringUtils.isEmpty(tag)) {
				tag = tag.toUpperCase();
				if (tag.contains("H")) {
					return true;
				}
			}
		}
		return false;
    }
    
    /**
     * 格式化运动文件名，去除文件名中的标记
     * @param filename
     * @return
     */
    public static String normalizeSportFileName(String filename) {
		if (!isSportFileName(filename)) {
			return filename;
		}
		if (StringUtils.isEmpty(filename)) {
			return filename;
		}
		// The name is cut at the first "_H" in either case and the extension from
		// FileUtils.getFileExtension is added back, so "T_H1.mp4" becomes "T" plus "." plus that
		// extension.
		int index = filename.toUpperCase().indexOf("_H");
		// Reached when the "H" in the last segment has no underscore just before it, for example
		// "x_1H.mp4".
		if (index == -1) {
			return filename;
		}
		filename = filename.substring(0, index) + "." + FileUtils.getFileExtension(filename);
		return filename;
	 }
    
    public static String getDisplayName(String filename) {
		// Sport names come back unchanged; other names are rebuilt from their base name and
		// extension as FileUtils returns them.
		if (isSportFileName(filename)) {
			return filename;
		}
		return FileUtils.getFileNameNoEx(filename) + "." + FileUtils.getFileExtension(filename);
	}
}
