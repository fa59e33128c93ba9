package dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

/**
 * Dialog with a message and, by its button style, a loading spinner (no buttons), one button or
 * two. A button without a listener of its own closes the dialog.
 */
public class LoadingDialog extends DialogBase {

    public enum ButtonStyle {
        NO_BUTTON_VIEW, ONE_BUTTON_VIEW, TWO_BUTTON_VIEW
    }

    private final View progressView;
    private final TextView messageView;
    private final View buttonsView;
    private final Button cancelButton;
    private final Button confirmButton;
    private View.OnClickListener cancelListener;
    private View.OnClickListener confirmListener;

    public LoadingDialog(Context context, String tag) {
        super(context, tag);
        View view = View.inflate(context, R.layout.dialog_loading, null);
        progressView = view.findViewById(R.id.loading_dialog_progress);
        messageView = (TextView) view.findViewById(R.id.loading_dialog_message);
        buttonsView = view.findViewById(R.id.loading_dialog_buttons);
        cancelButton = (Button) view.findViewById(R.id.loading_dialog_cancel);
        confirmButton = (Button) view.findViewById(R.id.loading_dialog_confirm);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(v, cancelListener);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(v, confirmListener);
            }
        });
        setContentView(view);
        setButtonStyle(ButtonStyle.NO_BUTTON_VIEW);
    }

    private void onButton(View v, View.OnClickListener listener) {
        if (listener == null) {
            dismiss();
            return;
        }
        listener.onClick(v);
    }

    public void setButtonStyle(ButtonStyle style) {
        progressView.setVisibility(style == ButtonStyle.NO_BUTTON_VIEW ? View.VISIBLE : View.GONE);
        buttonsView.setVisibility(style == ButtonStyle.NO_BUTTON_VIEW ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(style == ButtonStyle.TWO_BUTTON_VIEW ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the style; cancelable says whether the back key closes the dialog.
     */
    public void setButtonStyle(ButtonStyle style, boolean cancelable) {
        setButtonStyle(style);
        this.cancelable = cancelable;
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Listener of the confirm button, the only one in the one-button style.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setButtonText(String text) {
        confirmButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    /**
     * Shows the dialog for sec seconds.
     */
    public void dismissWithCode(int sec) {
        dismissAfter(sec);
    }

    /**
     * The latest dialog with this tag that is still alive, showing or not.
     */
    public static LoadingDialog findByTag(String tag) {
        LoadingDialog found = null;
        for (LoadingDialog dialog : findAll(LoadingDialog.class)) {
            if (tag.equals(dialog.tag)) {
                found = dialog;
            }
        }
        return found;
    }

    public static void dismissAll() {
        for (LoadingDialog dialog : findAll(LoadingDialog.class)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public static void dismissCurrent() {
        dismissAll();
    }

    /**
     * Dismisses the showing dialogs opened on the given activity (when it is destroyed).
     */
    public static void dismissLoading(Activity activity) {
        for (LoadingDialog dialog : findAll(LoadingDialog.class)) {
            if (dialog.ownerContext == activity && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
