/*
 * Serves the active date and time pattern strings. Every getter reads TimeFormat.getCurrent() on
 * each call, so the returned pattern follows whatever format is current at that moment rather than
 * one fixed when the class loaded.
 */
package app.config2;

import android.content.Context;
import app.core.AppServices;
import app.locale.TimeFormat;

public class AppConstants {

    static {
        Context context = AppServices.getInstance().context;
    }

    /**
     * 当前的日期格式
     */
    public static final String getDateFormat(){
        // No value is cached here, so a later change of the current TimeFormat shows up on the
        // next call of this getter and of each sibling getter.
        return TimeFormat.getCurrent().dateFormat;
    }

    /**
     * 当前的月日格式
     */
    public static final String getDayFormat(){
        return TimeFormat.getCurrent().dayFormat;
    }

    /**
     * 当前的完整日期时间格式
     */
    public static final String getFullFormat(){
        return TimeFormat.getCurrent().fullFormat;
    }

    /**
     * 当前不含秒的日期时间格式
     */
    public static final String getLessSecondFormat(){
        return TimeFormat.getCurrent().lessSecondFormat;
    }

    /**
     * 当前不含年和秒的日期时间格式
     */
    public static final String getLessYearSecondFormat(){
        return TimeFormat.getCurrent().lessYearSecondFormat;
    }

    /**
     * 当前的时间格式
     */
    public static final String getTimeFormat(){
        return TimeFormat.getCurrent().timeFormat;
    }

}
