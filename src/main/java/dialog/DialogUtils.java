package dialog;

import android.content.Context;

/**
 * Waiting dialog: a spinner and a message, no buttons. The static factories make one.
 */
public class DialogUtils extends LoadingDialog {
    private int timeoutSec = 0;

    public DialogUtils(Context context, String tag, String message) {
        super(context, tag);
        setMessage(message);
    }

    public static DialogUtils create(Context context, String message) {
        return new DialogUtils(context, "loading_dlg", message);
    }

    public static DialogUtils createLoading(Context context, String message) {
        return create(context, message);
    }

    public static DialogUtils createWaitDialog(Context context, String message) {
        return create(context, message);
    }

    public static DialogUtils createWaitingDialog(Context context, String message) {
        return create(context, message);
    }

    /**
     * Shows the dialog for sec seconds.
     */
    public void show(int sec) {
        dismissAfter(sec);
    }

    public void updateMessage(String message) {
        setMessage(message);
    }

    /**
     * Seconds that show() keeps the dialog up; 0 (the default) keeps it until dismissed.
     */
    public void setTimeout(int sec) {
        timeoutSec = sec;
    }

    @Override
    public void show() {
        dismissAfter(timeoutSec);
    }

    public static void dismissLoading() {
        dismissAll();
    }

    public static void dismissWaitDialog() {
        dismissAll();
    }
}
