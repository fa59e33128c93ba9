package com.bririrex.app.sdk.utils;

public class VThreadUtil {
    /** Sleeps; an interrupt only ends the sleep early (callers poll their own flags). */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }
}
