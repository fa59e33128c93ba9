/*
 * Holds a fixed content URI and builds the FileProvider authority by appending ".fileProvider" to
 * the configured package name, logging it before returning it.
 */
package com.bririrex.app.sdk.provider;

import android.net.Uri;

import app.core.AppConfig;

import com.bririrex.app.sdk.utils.VLog;

public class DdpContract {
    public static final Uri contentUri = Uri.parse("content://com.example_app.apps.camera.c05");

    /**
     * 获取FileProvider对应的authority
     */
    public static String getFileProviderAuthority(){
        String authority = AppConfig.packageName + ".fileProvider";
        VLog.v("VYDdpContract","photo_rui:"+authority);
        return authority;
    }
}
