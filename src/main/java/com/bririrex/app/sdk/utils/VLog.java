package com.bririrex.app.sdk.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * The app's log: every line goes to logcat and, once a folder is set, is appended to a daily file
 * FolderPath + LogName + yyyyMMdd + ".log". v/d lines are written only while the level is on.
 */
public class VLog {
    /** Log folder (no trailing "/"); null until the storage sets it. */
    public static String FolderPath = null;
    /** File name prefix; a second process sets its own. */
    public static String LogName = "/vlog_";
    /** Process tag put in front of each file line. */
    public static String progressName = "[ui]";

    private static volatile boolean verbose = true;
    private static volatile Executor executor = null;
    private static final Object fileLock = new Object();

    public static void updateLevel(boolean enableVerbose) {
        verbose = enableVerbose;
    }

    public static void udateStoragePath(String dir) {
        if (dir != null && dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        FolderPath = dir;
    }

    public static void setExecutor(Executor exec) {
        executor = exec;
    }

    public static void v(String tag, String msg) {
        if (verbose) {
            Log.v(tag, String.valueOf(msg));
            toFile("V", tag, msg, null);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (verbose) {
            Log.v(tag, String.valueOf(msg), tr);
            toFile("V", tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (verbose) {
            Log.d(tag, String.valueOf(msg));
            toFile("D", tag, msg, null);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        toFile("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        toFile("W", tag, msg, null);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        toFile("E", tag, msg, null);
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, String.valueOf(tr), tr);
        toFile("E", tag, null, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
        toFile("E", tag, msg, tr);
    }

    private static void toFile(String level, String tag, String msg, Throwable tr) {
        final String folder = FolderPath;
        if (folder == null) {
            return;
        }
        long now = System.currentTimeMillis();
        final String path = folder + LogName
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now)) + ".log";
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(now)))
                .append(' ').append(progressName).append(' ').append(level).append('/').append(tag)
                .append(": ");
        if (msg != null) {
            line.append(msg);
        }
        if (tr != null) {
            line.append(' ').append(Log.getStackTraceString(tr));
        }
        line.append('\n');
        final String text = line.toString();
        Runnable write = new Runnable() {
            @Override
            public void run() {
                synchronized (fileLock) {
                    try (FileWriter w = new FileWriter(path, true)) {
                        w.write(text);
                    } catch (IOException ignore) {
                        // the folder may be gone (storage removed); logcat still has the line
                    }
                }
            }
        };
        Executor exec = executor;
        if (exec != null) {
            try {
                exec.execute(write);
                return;
            } catch (RuntimeException ignore) {
                // pool saturated or shut down: write on this thread
            }
        }
        write.run();
    }
}
