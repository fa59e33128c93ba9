package com.bririrex.app.sdk.utils;

import android.util.Log;

import java.io.File;

public class LogcatUtils {
    /** Logs the message with the current call stack (to see who called). */
    public static void printStack(String tag, String msg) {
        VLog.v(tag, msg + "\n" + Log.getStackTraceString(new Throwable("stack")));
    }

    /** Deletes the files in dir last changed more than the given days ago. */
    public static void cleanLogcatFile(String dir, int days) {
        if (StringUtils.isEmpty(dir)) {
            return;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - days * 24L * 3600 * 1000;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < limit) {
                f.delete();
            }
        }
    }
}
