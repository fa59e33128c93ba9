/*
 * Static state shared between the service and its receivers: the running flag, the needReboot
 * switch read by startIfNeeded, and the extra keys under which UI broadcasts carry their booleans.
 */
package com.bririrex.app.sdk.sync;

/**
 * 维持前后台Android应用信息交流的静态变量
 */
public class UiStatus {

    private static boolean bgRunning;

    public static boolean needReboot;

    public static long timeoutMs = 10000;

    public static String liveExtraKey = "vyou_extra_ui_status_live";

    public static String connectDevExtraKey = "vyou_extra_ui_status_connect_dev";

    public static String downloadExtraKey = "vyou_extra_ui_status_download";

    static void setRunning(boolean value) {
        bgRunning = value;
    }

    public static boolean isRunning() {
        return bgRunning;
    }
}
