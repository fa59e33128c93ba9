package com.bririrex.app.sdk.bz.paiyouq.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Day scores of the current month: the window runs from the month's first day at 00:00 to the
 * first day of the next month, in ms.
 */
public class TrackMonthInfo {
    public long start;
    public long end;
    public List<TrackDayInfo> days = new ArrayList<>();

    public static TrackMonthInfo bulid() {
        TrackMonthInfo info = new TrackMonthInfo();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        info.start = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, 1);
        info.end = calendar.getTimeInMillis();
        return info;
    }

    /**
     * Drops the days that fall outside the window.
     */
    public void clearData() {
        Iterator<TrackDayInfo> iterator = days.iterator();
        while (iterator.hasNext()) {
            TrackDayInfo day = iterator.next();
            if (day.time < start || day.time >= end) {
                iterator.remove();
            }
        }
    }
}
