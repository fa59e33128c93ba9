/*
 * Checks whether the account service reports a logged-in user. It calls the caller's callback on
 * success and shows a toast otherwise. A static map keyed per activity instance can be pruned
 * through removeKey or removeActivity.
 */
package app.welneria;

import android.app.Activity;

import com.cam.pelnoren_app.R;

import app.core.AppServices;

import java.util.HashMap;

/**
 * 登录检查器
 */
public class LoginChecker {

    public abstract static class LoginCallback {
        public abstract void onResult(boolean isRefreshed);
    }

    // 以「Activity类名_hashCode」作为key
    private static final HashMap<String, LoginCallback> callbacks =
            new HashMap<>();


    // 将Activity转换为唯一key
    private static String keyOf(Activity activity) {
        // Joining the class name with hashCode separates instances of the same activity class as
        // long as their hash codes differ.
        return activity.getClass().getName() + "_" + activity.hashCode();
    }

    public static void removeKey(String key) {
        if (key == null) return;
        callbacks.remove(key);
    }

    public static boolean checkLogin(Activity activity,
                                     LoginCallback callback) {

        if (activity == null) return false;

        // Each check empties the whole map, not just this activity's entry.
        callbacks.clear();

        if (AppServices.getInstance().accountService.isLogon()) {

            if (callback != null) {
                // onResult(false) runs synchronously before true is returned; when the user is not
                // logged in, the callback is never called.
                callback.onResult(false);
            }

            return true;
        }

        ToastUtils.showShort(R.string.user_need_logon);

        return false;
    }

    public static void removeActivity(Activity activity) {
        removeKey(keyOf(activity));
    }
}
