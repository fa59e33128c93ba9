// Stand-in for the Baidu map SDK (not served by any registry): its start-up call.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static boolean sInitialized;

    public static void initialize(Context context) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
