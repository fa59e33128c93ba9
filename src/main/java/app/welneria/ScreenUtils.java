package app.welneria;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Screen sizes, unit conversion and system-bar handling.
 */
public class ScreenUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    public static int dip2px(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    /**
     * A phone without hardware back key draws a navigation bar.
     */
    public static boolean hasNavigationBar() {
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Height of the navigation bar; with onlyIfPresent, 0 on phones that have none.
     */
    public static int getNavBarHeight(Context context, boolean onlyIfPresent) {
        if (onlyIfPresent && !hasNavigationBar()) {
            return 0;
        }
        return systemDimen(context, "navigation_bar_height");
    }

    /**
     * Height of the status bar, which every phone has.
     */
    public static int getStatusBarHeight(Context context, boolean onlyIfPresent) {
        return systemDimen(context, "status_bar_height");
    }

    private static int systemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Space kept clear at the right edge: in landscape the navigation bar sits there.
     */
    public static int getEdgeOffset(Context context, boolean landscape) {
        return landscape ? getNavBarHeight(context, true) : 0;
    }

    public static boolean isImmersiveSupported() {
        return android.os.Build.VERSION.SDK_INT >= 19;
    }

    public static boolean hasSystemUiSupport() {
        return isImmersiveSupported();
    }

    /**
     * Hides the status and navigation bars over view (sticky: they come back only for a while on
     * a swipe), or shows them again.
     */
    public static void setImmersive(Activity activity, View view, boolean hide, boolean sticky) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (hide) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | (sticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        view.setSystemUiVisibility(flags);
    }

    public static void setSystemUiHidden(Activity activity, View view, boolean hide, boolean sticky) {
        setImmersive(activity, view, hide, sticky);
    }

    public static void setSystemUiVisible(Activity activity, View view, boolean hide, boolean sticky) {
        setImmersive(activity, view, hide, sticky);
    }

    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void keepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
