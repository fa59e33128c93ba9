/*
 * Colors the status bar of a non-fullscreen Activity and, for one product type, switches to dark
 * status-bar icons. Fullscreen windows are left unchanged, and the color and icon steps each check
 * the API level.
 */
package app.ui;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import app.core.AppConfig;

public class ImmersiveHelper {
    /**
     * 非全屏时设置状态栏颜色，并按产品类型设置浅色状态栏。
     *
     * @param activity       目标Activity
     * @param statusBarColor 状态栏颜色
     */
    public static void applyImmersive(Activity activity, int statusBarColor) {
        if (isFullScreen(activity)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LollipopImmersive.apply(activity, statusBarColor);
        }

        setLightStatusBar(activity);
    }

    public static boolean isFullScreen(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Compares the masked flags with FLAG_FULLSCREEN, so other flags that are set do not
        // affect the result.
        return (lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    private static void setLightStatusBar(Activity activity) {
        if (AppConfig.productType != AppConfig.ProductType.Custom_tuhu_app) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This call replaces the decor view's whole visibility bitmask with only the
            // light-status-bar flag.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
