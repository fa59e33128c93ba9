package dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's dialogs: a titleless dialog with a tag. Dialogs sharing a tag replace each
 * other (dismissByTag), and a dialog can be shown for a number of seconds (dismissAfter).
 */
public class DialogBase extends SafeDialog {
    private static final List<WeakReference<DialogBase>> created = new ArrayList<>();

    protected Context dialogContext;
    protected Context ownerContext;
    protected Context context;
    public final String tag;
    /**
     * Lets the back key close the dialog.
     */
    public boolean cancelable = false;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public DialogBase(Context context, String tag) {
        this(context, android.R.style.Theme_Dialog, tag);
    }

    public DialogBase(Context context, int themeResId, String tag) {
        super(context, themeResId);
        dialogContext = ownerContext = this.context = context;
        this.tag = tag;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        synchronized (created) {
            created.add(new WeakReference<>(this));
        }
    }

    /**
     * Shows the dialog and dismisses it after sec seconds (never when sec is 0 or less).
     */
    public void dismissAfter(int sec) {
        timeoutHandler.removeCallbacks(timeoutDismiss);
        super.show();
        if (sec > 0) {
            timeoutHandler.postDelayed(timeoutDismiss, sec * 1000L);
        }
    }

    public void showWithTimeout(int sec) {
        dismissAfter(sec);
    }

    @Override
    public void dismiss() {
        timeoutHandler.removeCallbacks(timeoutDismiss);
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        if (cancelable) {
            dismiss();
        }
    }

    /**
     * Dismisses every showing dialog with this tag.
     */
    public static void dismissByTag(String tag) {
        for (DialogBase dialog : findAll(DialogBase.class)) {
            if (dialog.tag != null && dialog.tag.equals(tag) && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public static void dismissByName(String tag) {
        dismissByTag(tag);
    }

    public static void prepareTag(String tag) {
        dismissByTag(tag);
    }

    /**
     * The dialogs of the given type still alive, oldest first.
     */
    protected static <T extends DialogBase> List<T> findAll(Class<T> type) {
        List<T> result = new ArrayList<>();
        synchronized (created) {
            for (int i = created.size() - 1; i >= 0; i--) {
                DialogBase dialog = created.get(i).get();
                if (dialog == null) {
                    created.remove(i);
                } else if (type.isInstance(dialog)) {
                    result.add(0, type.cast(dialog));
                }
            }
        }
        return result;
    }
}
