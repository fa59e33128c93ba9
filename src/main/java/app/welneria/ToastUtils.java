/*
 * Shows short and long toasts through one shared Toast, updating its text and duration before each
 * show. Every public entry point leads to showToast, which posts the work to the application's UI
 * handler. init can create the Toast ahead of time.
 */
package app.welneria;

import android.content.Context;
import android.widget.Toast;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * Toast工具
 *
 */
public class ToastUtils {
    private Toast toast;
    /**
     * The singleton whose toast field is created lazily, either inside the posted runnable or by
     * init.
     */
    private static final ToastUtils instance = new ToastUtils();

    private static synchronized ToastUtils makeToastRes(final int msgId, final int duration) {
        // The resource lookup happens on the calling thread, so an unknown id throws there, before
        // anything is posted.
        return makeToastText(getAppContext().getString(msgId), duration);
    }

    private static synchronized ToastUtils makeToastText(final String msg, final int duration) {
        return showToast(msg, duration);
    }

    private static synchronized ToastUtils showToast(final String msg, final int duration) {
        // Empty text posts nothing, so clearToast, which passes "", leaves any visible toast as it
        // is.
        if (StringUtils.isEmpty(msg)) {
            return instance;
        }
        // Posting moves Toast creation and show onto the handler's thread, which lets callers such
        // as ConnectTask.vrun call showShort from a worker thread.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Creation is double-checked under the class lock; the first message's
                    // duration is set again by setDuration below in any case.
                    if(instance.toast == null) {
                        synchronized(ToastUtils.class) {
                            if(instance.toast == null) {
                                instance.toast = Toast.makeText(getAppContext(), msg, duration);
                            }
                        }
                    }
                    instance.toast.setDuration(duration);
                    instance.toast.setText(msg);
                    instance.toast.show();
                } catch (Exception e) {
                    VLog.e("VToast", e);
                }
            }
        });
        return instance;
    }

    private static Context getAppContext() {
        return VApplication.getContext();
    }

    public void cancel() {
    }

    public static synchronized void showLong(int msgId) {
        makeToastRes(msgId, Toast.LENGTH_LONG).cancel();
    }

    public static synchronized void showLong(String msg) {
        makeToastText(msg, Toast.LENGTH_LONG).cancel();
    }

    public static synchronized void showShort(int msgId) {
        makeToastRes(msgId, Toast.LENGTH_SHORT).cancel();
    }

    public static synchronized void showShort(String msg) {
        makeToastText(msg, Toast.LENGTH_SHORT).cancel();
    }

    public static synchronized void clearToast() {
        showLong("");
    }

    public static void show(int msgId) {
        showShort(msgId);
    }

    public static void show(String msg) {
        showShort(msg);
    }

    public static void showText(String msg) {
        showShort(msg);
    }

    public static void showShortRes(int msgId) {
        showShort(msgId);
    }

    /**
     * Creates the shared Toast ahead of the first message; call on the UI thread.
     */
    public static synchronized void init() {
        if (instance.toast == null) {
            instance.toast = Toast.makeText(getAppContext(), "", Toast.LENGTH_SHORT);
        }
    }
}
