// Stand-in for the share SDK's crash reporter (com.mob, not served by any registry): it reports
// nothing, so disabling it and closing its log have nothing to do.
package com.mob.tools.log;

public class MobUncaughtExceptionHandler {
    public static void disable() {
    }

    public static void closeLog() {
    }
}
