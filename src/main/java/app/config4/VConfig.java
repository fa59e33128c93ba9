/*
 * Holds app settings as public mutable fields with defaults, plus a toString() for logging.
 * Callers read and write the fields directly, with no validation. autoDownFileOnWifi copies
 * AppConfig's value when an instance is created, so later changes there do not reach existing
 * instances.
 */
package app.config4;

import app.core.AppConfig;

/**
 * VConfig：应用配置项。
 */


public class VConfig {
    /**
     * Starts at -1, and nothing in this class assigns it, so it stays -1 until a caller sets it.
     */
    public int id = -1;
    //语言
    public String language = null;
    /**
     * Null until set, like language.
     */
    public String country = null;

    //是否在WiFi下自动下载文件
    public boolean autoDownFileOnWifi = AppConfig.autoDownFileOnWifi;

    //是否允许在后台也自动下载文件
    public boolean autoDownFileOnBgRun = false;

    //是否显示播放器拨号按钮
    public boolean showPlayerDial = true;

    //app存储空间大小
    public long appStorageSize = 500;
    /**
     * Null until set. The class does not tie it to appStorageSize, whose unit the code does not
     * fix.
     */
    public String appStoragePath = null;
    //是否下载完整1080p
    public boolean downFull1080p = false;

    /**
     * 是否支持本地播放
     *  -1 未知
     */

    public int supportNativePlay = -1;

    //是否支持缩略图
    public boolean supportThumb = false;

    /**
     * app使用的次数数
     */
    public int appUseTimes = 0;

    /*
     * app发生了崩溃的次数
     */
    public int crashNum = 0;

    /**
     * 自主连接wifi控制。
     */
    public boolean autoWifiCtrl =true;
    /**
     * 是否自动连接
     */
    public boolean autoConnect =true;

    /**
     *  是否启用调试
     */
    public boolean enableDebug=false;

    /**
     * 打印对象信息
     */
    @Override
    public String toString() {
        // Built by string concatenation, so unset string fields print as null. Labels add an is
        // prefix to most booleans, and autoConnect and enableDebug are not printed.
        return "VConfig [id=" + id + ", language=" + language + ", " +
                "country=" + country + ", " +
                "isAutoDownFileOnWifi=" + autoDownFileOnWifi + ", " +
                "isAutoDownFileOnBgRun=" + autoDownFileOnBgRun + ", " +
                "isShwoPlayerDial=" + showPlayerDial + ", appStorageSize=" + appStorageSize + "," +
                " appStoragePath=" + appStoragePath + ", " +
                "isDownFull1080p=" + downFull1080p + ", " +
                "isSupportNativePlay=" + supportNativePlay + ", " +
                "isSupportThumb=" + supportThumb + ", appUseTimes=" + appUseTimes + ", " +
                "crashNum=" + crashNum+", autoWifiCtrl="+autoWifiCtrl+"]";
    }
}
