package com.lornenex.app.sdk.util;

import android.content.Context;

/**
 * Holds the application context for the module's downloads; the about screens set it up.
 */
public final class DeviceDownloadManager {
    private static final DeviceDownloadManager INSTANCE = new DeviceDownloadManager();
    private Context mContext;

    private DeviceDownloadManager() {
    }

    public static DeviceDownloadManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }
}
