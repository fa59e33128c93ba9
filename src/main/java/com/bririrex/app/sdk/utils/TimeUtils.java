package com.bririrex.app.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. The boolean "local" of the format methods picks the phone's time zone (true) or
 * GMT (false): the camera's own times (file names, playback positions) are kept as GMT so that
 * they print as the camera's clock showed them.
 */
public class TimeUtils {
    public static void sleep(long ms) {
        VThreadUtil.sleep(ms);
    }

    public static String format(long time, String pattern, boolean local) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        if (!local) {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return sdf.format(new Date(time));
    }

    public static String formatFull(long time, boolean local) {
        return format(time, "yyyy-MM-dd HH:mm:ss", local);
    }

    public static String formatTime(long time, boolean local) {
        return format(time, "HH:mm:ss", local);
    }

    public static String formatTimeShort(long time, boolean local) {
        return format(time, "HH:mm", local);
    }

    public static String getTimePlayBackSeekBar(long time, boolean local) {
        return format(time, "MM-dd HH:mm:ss", local);
    }

    /** A length in ms as "mm:ss", or "H:mm:ss" from one hour on. */
    public static String generateTime(long ms) {
        long total = ms / 1000;
        long h = total / 3600;
        long m = (total / 60) % 60;
        long s = total % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** A length in ms as minutes and seconds, "mm:ss" (minutes not wrapped at the hour). */
    public static String generateTimeMinSec(long ms) {
        long total = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    /** A length in ms as "HH:mm:ss" (hours not wrapped at the day). */
    public static String formatDurationTime(long ms) {
        long total = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
    }

    /** A length in seconds as {value, unit}: minutes below one hour, else hours with one decimal. */
    public static String[] formatDuration(long seconds) {
        if (seconds < 3600) {
            return new String[]{String.valueOf(seconds / 60), "min"};
        }
        return new String[]{String.format(Locale.US, "%.1f", seconds / 3600f), "h"};
    }

    /** Local midnight of today plus the given days, in ms. */
    public static long getBeginDay(int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.setTime(weeHours(new Date(), 0));
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return c.getTimeInMillis();
    }

    /** The start (flag 0: 00:00:00.000) or end (flag 1: 23:59:59.999) of the date's local day. */
    public static Date weeHours(Date date, int flag) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (flag == 0) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        } else {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 999);
        }
        return c.getTime();
    }

    /** "yyyy-MM-dd HH:mm:ss" (local) to ms; 0 when it doesn't parse. */
    public static long getTimeFromTimeStr(String str) {
        if (StringUtils.isEmpty(str)) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(str).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
