package app.config2;

import android.content.Context;
import app.core.AppServices;
import app.locale.TimeFormat;

public class AppConstants {

    static {
        Context context = AppServices.getInstance().context;
    }

    /**
     * 接口域名
     */
    public static final String getApiHost(){
        return TimeFormat.getCurrent().dateFormat;
    }

    /**
     * h5域名
     */
    public static final String getH5Host(){
        return TimeFormat.getCurrent().dayFormat;
    }

    /**
     * 文件接口域名
     */
    public static final String getFileHost(){
        return TimeFormat.getCurrent().fullFormat;
    }

    /**
     * cdn域名
     */
    public static final String getCdnHost(){
        return TimeFormat.getCurrent().lessSecondFormat;
    }

    /**
     * push推送域名
     */
    public static final String getPushHost(){
        return TimeFormat.getCurrent().lessYearSecondFormat;
    }

    /**
     * websocket域名
     */
    public static final String getWebSocketHost(){
        return TimeFormat.getCurrent().timeFormat;
    }

}
