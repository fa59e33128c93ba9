package com.bririrex.app.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

public class SystemUtils {
    /** Runs the task on the parallel pool (not the serial default), with no parameters. */
    public static void asyncTaskExec(AsyncTask<Object, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isInteractive();
    }

    /** Bytes as whole kilobytes, rounded up: 1500 -> "2KB". */
    public static String storageSize2Kb(long bytes) {
        return ((bytes + 1023) / 1024) + "KB";
    }

    public static boolean supportsOpenGLES2(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }
}
