package com.lordenor.lib.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * The application context for code that has none at hand, and whether a service of this app is
 * running.
 */
public class BaseUtils {

    /** The running application (ActivityThread.currentApplication). */
    @SuppressLint("PrivateApi")
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }

    public static boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
