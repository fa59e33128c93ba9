package com.bririrex.app.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File and path helpers. Paths use "/"; a "name" is the part after the last "/", its
 * "extension" the part after the name's last "." (without the dot).
 */
public class FileUtils {
    private static final List<String> VIDEO_EXT = Arrays.asList("mp4", "mov", "avi", "3gp", "mkv", "ts", "m4v", "flv", "wmv");
    private static final List<String> AUDIO_EXT = Arrays.asList("mp3", "aac", "m4a", "wav", "ogg", "flac", "amr", "wma");

    public static void createIfNoExists(String dir) {
        if (dir == null) {
            return;
        }
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /** "a/b/c.mp4" -> "c.mp4". */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Drops the extension only, the folders stay: "a/b/c.mp4" -> "a/b/c". */
    public static String getFileNameNoEx(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) {
            return path.substring(0, dot);
        }
        return path;
    }

    /** "a/b/c.mp4" -> "mp4"; "" when the name has no dot. */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /** The name without folders and extension: "http://h/a/c_A.tar" -> "c_A". */
    public static String getUrlFileName(String url) {
        return getFileNameNoEx(getFileName(url));
    }

    /** The folder part without the trailing "/": "a/b/c.mp4" -> "a/b". */
    public static String getFileUrlNoName(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash) : "";
    }

    /** A camera path without its drive letter: "A:/DCIM/x.mp4" -> "/DCIM/x.mp4". */
    public static String getFilePathNoDriver(String path) {
        if (path != null && path.length() > 1 && path.charAt(1) == ':') {
            return path.substring(2);
        }
        return path;
    }

    /** A name fit for a folder: drops the characters file systems refuse (a bssid loses its ':'). */
    public static String forceTrimFileName(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "");
    }

    /** True when the file is gone afterwards (also when it never existed). */
    public static boolean deleteFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        return !f.exists();
    }

    /**
     * Deletes a folder with everything in it. Entries of the folder itself whose names are in
     * keepNames stay, and so does the folder then. True when nothing else is left.
     */
    public static boolean DeleteFolder(String path, String[] keepNames) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return dir.delete();
        }
        List<String> keep = keepNames == null ? null : Arrays.asList(keepNames);
        boolean ok = true;
        boolean kept = false;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (keep != null && keep.contains(child.getName())) {
                    kept = true;
                    continue;
                }
                ok &= deleteTree(child);
            }
        }
        if (!kept) {
            ok &= dir.delete();
        }
        return ok;
    }

    private static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return f.delete();
    }

    /** Copies a file, making the target's folders; false when it fails. */
    public static boolean copyFile(String src, String dst) {
        if (StringUtils.isEmpty(src) || StringUtils.isEmpty(dst)) {
            return false;
        }
        File in = new File(src);
        if (!in.isFile()) {
            return false;
        }
        File out = new File(dst);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(in);
            os = new FileOutputStream(out);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            os.flush();
            return true;
        } catch (Exception e) {
            VLog.e("FileUtils", "copy " + src + " -> " + dst, e);
            return false;
        } finally {
            IoUtils.closeSilently(is);
            IoUtils.closeSilently(os);
        }
    }

    public static boolean isFileExist(String path) {
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isVideo(String path) {
        return VIDEO_EXT.contains(getFileExtension(path).toLowerCase(Locale.US));
    }

    public static boolean isAudio(String path) {
        return AUDIO_EXT.contains(getFileExtension(path).toLowerCase(Locale.US));
    }

    /** An existing folder (or file) the app may write to. */
    public static boolean isWriteable(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File f = new File(path);
        return f.exists() && f.canWrite();
    }

    /** Size in bytes of a file, or of everything under a folder. */
    public static long getFileSize(File f) {
        if (f == null || !f.exists()) {
            return 0;
        }
        if (f.isFile()) {
            return f.length();
        }
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /** 1536 -> "1.50KB"; bytes, KB, MB and GB. */
    public static String showFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }
}
