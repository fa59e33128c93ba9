package format;

import app.locale.TimeFormat;

/**
 * The date patterns of the crop screen's time dial: the key that groups recordings by day, and the
 * day label under it in the user's chosen time format.
 */
public class TimePatterns {
    public static String getKeyPattern() {
        return "yyyyMMdd";
    }

    public static String getLabelPattern() {
        return TimeFormat.getCurrent().dayFormat;
    }
}
