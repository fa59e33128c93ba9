package com.bririrex.app.sdk.utils;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CommonUtil {
    /**
     * Compares dotted versions part by part as numbers ("3.0.10" > "3.0.9"); a missing part
     * counts as 0, a part that is not a number compares as text. Negative, 0 or positive.
     */
    public static int versionCompare(String v1, String v2) {
        String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** Unpacks a zip into destDir; the archive is deleted afterwards when deleteArchive is set. */
    public static boolean unZip(String zipPath, String destDir, boolean deleteArchive) {
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = target(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    copyTo(in, out, Long.MAX_VALUE);
                }
            }
            return true;
        } catch (Exception e) {
            VLog.e("CommonUtil", "unZip " + zipPath, e);
            return false;
        } finally {
            IoUtils.closeSilently(in);
            if (deleteArchive) {
                new File(zipPath).delete();
            }
        }
    }

    /** Unpacks a tar into destDir; the archive is deleted afterwards when deleteArchive is set. */
    public static boolean unTar(String tarPath, String destDir, boolean deleteArchive) {
        return untar(tarPath, destDir, false, deleteArchive);
    }

    /** Unpacks a .tar.gz into destDir; the archive is deleted afterwards when deleteArchive is set. */
    public static boolean doUnTarGz(String tarGzPath, String destDir, boolean deleteArchive) {
        return untar(tarGzPath, destDir, true, deleteArchive);
    }

    private static boolean untar(String path, String destDir, boolean gzip, boolean deleteArchive) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            if (gzip) {
                in = new GZIPInputStream(in);
            }
            byte[] header = new byte[512];
            String longName = null;
            int files = 0;
            while (readFully(in, header)) {
                if (header[0] == 0) {
                    break; // end-of-archive block
                }
                String name = longName != null ? longName : tarString(header, 0, 100);
                longName = null;
                String prefix = tarString(header, 345, 155);
                if (!prefix.isEmpty() && header[257] == 'u') {
                    name = prefix + "/" + name;
                }
                String sizeField = tarString(header, 124, 12).trim();
                long size = sizeField.isEmpty() ? 0 : Long.parseLong(sizeField, 8);
                char type = (char) header[156];
                long padded = (size + 511) / 512 * 512;
                if (type == 'L') {
                    byte[] buf = new byte[(int) padded];
                    if (!readFully(in, buf)) {
                        return false;
                    }
                    longName = new String(buf, 0, (int) size, StandardCharsets.UTF_8).replace("\0", "");
                    continue;
                }
                if (type == '0' || type == 0) {
                    copyTo(in, target(destDir, name), size);
                    skipFully(in, padded - size);
                    files++;
                } else {
                    if (type == '5') {
                        target(destDir, name).mkdirs();
                    }
                    skipFully(in, padded);
                }
            }
            return files > 0;
        } catch (Exception e) {
            VLog.e("CommonUtil", "untar " + path, e);
            return false;
        } finally {
            IoUtils.closeSilently(in);
            if (deleteArchive) {
                new File(path).delete();
            }
        }
    }

    /** Zips the files into zipFile, each under folder/ by its name. */
    public static boolean zipFiles(List<File> files, File zipFile, String folder) {
        ZipOutputStream out = null;
        try {
            if (zipFile.getParentFile() != null) {
                zipFile.getParentFile().mkdirs();
            }
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buf = new byte[64 * 1024];
            for (File f : files) {
                if (!f.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(folder + "/" + f.getName()));
                InputStream in = new FileInputStream(f);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    IoUtils.closeSilently(in);
                }
                out.closeEntry();
            }
            return true;
        } catch (Exception e) {
            VLog.e("CommonUtil", "zip " + zipFile, e);
            return false;
        } finally {
            IoUtils.closeSilently(out);
        }
    }

    /** Lower-case hex SHA-256 of the string's UTF-8 bytes. */
    public static String getSHA256Str(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return MD5Utils.toHex(md.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            VLog.e("CommonUtil", e);
            return "";
        }
    }

    public static boolean sdCardIsAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether the time (ms) falls on today's local date. */
    public static boolean IsToday(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /** destDir/name, refused when the name would leave destDir ("../"). */
    private static File target(String destDir, String name) throws IOException {
        File dir = new File(destDir);
        File out = new File(dir, name);
        String base = dir.getCanonicalPath();
        String path = out.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("entry outside the folder: " + name);
        }
        return out;
    }

    private static void copyTo(InputStream in, File out, long size) throws IOException {
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buf = new byte[64 * 1024];
            long left = size;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    if (size == Long.MAX_VALUE) {
                        break;
                    }
                    throw new IOException("archive ends inside " + out.getName());
                }
                os.write(buf, 0, n);
                left -= n;
            }
        } finally {
            IoUtils.closeSilently(os);
        }
    }

    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        byte[] buf = new byte[512];
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) {
                throw new IOException("archive ends early");
            }
            n -= r;
        }
    }

    private static String tarString(byte[] header, int off, int len) {
        int end = off;
        while (end < off + len && header[end] != 0) {
            end++;
        }
        return new String(header, off, end - off, StandardCharsets.UTF_8);
    }
}
