package obd;

import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import alarm.VideoEvent;

/**
 * Settings given by a vehicle head unit that embeds the camera module (DDPaiSDK): the OBD box's
 * Wi-Fi and the alarm a push opened the app with.
 */
public class ObdConfig {
    public static String obdSsid;
    public static String obdPassword;
    public static String obdBssid;
    /**
     * The alarm of the push that started the app; the splash screen opens its detail.
     */
    public static VideoEvent alarmInfo;

    /**
     * Starts the app's screens from the head unit, through its launcher activity.
     */
    public static void start(Application application) {
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    public static void showCollisionMessage(Application application, String message) {
        Toast.makeText(application, message, Toast.LENGTH_LONG).show();
    }

    public static void setWiFiInfo(String ssid, String password) {
        obdSsid = ssid;
        obdPassword = password;
    }
}
