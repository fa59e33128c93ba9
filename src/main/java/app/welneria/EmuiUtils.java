/*
 * Reads the ro.build.version.emui system property by reflection on android.os.SystemProperties. It
 * uses that value to detect the ROM and to compare its version with 3.1, and it can also open the
 * system Wi-Fi settings screen. Nothing is cached: getEmuiVersion, isEmui and
 * isEmuiVersionAboveThree each read the property again through getSystemProperty.
 */
package app.welneria;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

import java.lang.reflect.Method;
import java.util.List;

public class EmuiUtils {
    /**
     * 获取Emui版本号
     */
    public static String getEmuiVersion() {
        // Returns "" when the property is empty; a detected ROM causes two property reads, one in
        // isEmui and one here.
        return isEmui() ? getSystemProperty("ro.build.version.emui", "") : "";
    }
    /**
     * 截取版本号的前两段，如 3.1.0 -> 3.1
     *
     * @param path 原始版本号
     * @return 前两段版本号，无法截取时为空串
     */
    private static String shortVersion(String path) {
        String version = "";
        if (!TextUtils.isEmpty(path)) {
            String[] names = null;
            if (path.contains(".")) {
                names = path.split("\\.");
                // Only the first two segments are kept, so "10.0.1" gives "10.0"; a path with a
                // dot but an empty first segment still joins whatever split returns.
                if (names != null && names.length > 0 && names.length >= 2) {
                    version = names[0] + '.' + names[1];
                }
            }
        }
        return version;
    }
    /**
     * 获取系统属性
     */
    @SuppressWarnings("rawtypes")
    private static String getSystemProperty(String property, String defaultValue) {
        String value = defaultValue;
        Class clz;
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. Passing
            // clz as the receiver works because get is static. Any failure is printed, and
            // defaultValue is returned.
            clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            value = (String) get.invoke(clz, property, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    public static boolean isEmui() {
        // Any non-empty property value counts as the ROM being present.
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui", ""));
    }
    /**
     * Emui版本是否高于 3.1
     */
    public static boolean isEmuiVersionAboveThree() {
        boolean result = false;
        try {
            String emuiVersion = getEmuiVersion();
            if (!TextUtils.isEmpty(emuiVersion)) {
                String[] split = null;
                // The string is split on "_" if it contains one, and otherwise on spaces. The
                // second token is shortened and parsed; for example, "X_4.0.3" splits into "X" and
                // "4.0.3", which becomes 4.0, and 4.0 > 3.1 gives true.
                String connector = emuiVersion.contains("_") ? "_" : " ";
                split = emuiVersion.split(connector);
                double currentEmuiVersion = 0;
                if (split != null && split.length > 0) {
                    if (split.length >= 2) {
                        String shortVersion = shortVersion(split[1]);
                        if (!TextUtils.isEmpty(shortVersion)) {
                            currentEmuiVersion = Double.valueOf(shortVersion);
                        }
                    }
                }
                // A value of exactly 3.1, fewer than two tokens, or a second token without a dot
                // leaves the result false; a parse failure is caught and also gives false.
                result = currentEmuiVersion > 3.1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public static boolean openWifiSettings() {
        boolean sucess = false;
        try {
            // Uses the current activity rather than the application context; if that activity is
            // null, the exception is logged and false is returned.
            Context context = VApplication.getApplication().curActivity;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            // The activity is started only if some activity resolves the intent; otherwise the
            // method returns false instead of throwing.
            List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, 0);
            if (queryIntentActivities != null && !queryIntentActivities.isEmpty()) {
                context.startActivity(intent);
                sucess = true;
            }
        } catch (Exception e) {
            VLog.e("OSUtils", e);
        }
        return sucess;
    }
}
