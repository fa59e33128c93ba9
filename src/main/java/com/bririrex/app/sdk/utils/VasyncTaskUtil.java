package com.bririrex.app.sdk.utils;

import android.os.AsyncTask;

public class VasyncTaskUtil {
    public static void asyncTaskExec(AsyncTask<Object, ?, ?> task) {
        SystemUtils.asyncTaskExec(task);
    }
}
