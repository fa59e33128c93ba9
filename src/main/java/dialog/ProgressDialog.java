/*
 * Shows a progress popup with a title, progress bar, description and close button, sized from the
 * screen. Callers drive it with setMax, setProgress, setTitle and setDesc, and showSuccess swaps
 * it to a finished state. startAutoDismiss arms an inner VTimer that closes the dialog after
 * autoDismissSeconds. Closing by button dismisses and then notifies the VCallBack with null.
 */
package dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VTimer;

import java.util.TimerTask;

import app.welneria.ScreenUtils;
import app.welneria.ViewUtils;

/**
 * 进度弹窗
 * @ClassName: ProgressDialog
 *
 */
public class ProgressDialog extends DialogBase {

    protected Context context;
    /**
     * Delay in seconds used by startAutoDismiss.
     */
    private int autoDismissSeconds = 1;
    private View contentView;
    private ImageView closeButton;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView descText;
    private VCallBack callback;
    private DismissTimer dismissTimer;

    public ProgressDialog(Context context) {
        super(context, "File_Operate_Progress_Dialog");
        this.context = context;

        contentView = getLayoutInflater().inflate(R.layout.dialog_progress_operate_layout, null);
        closeButton = (ImageView) contentView.findViewById(R.id.btn_close_dialog);
        titleText = (TextView) contentView.findViewById(R.id.progress_title);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        descText = (TextView) contentView.findViewById(R.id.progress_desc);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.callBack(null);
                }
            }
        });

        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(context);
        int hig = dm.heightPixels;
        int wid = dm.widthPixels;
        // Width is 70% of the shorter side and height is half of that; 1080x2340 gives 756x378.
        int dialogSize = (int) ((hig > wid ? wid : hig) * 0.7);
        setSize(dialogSize, dialogSize / 2);
    }

    /**
     * 取消消失定时器
     */
    private void cancelDismissTimer() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    /**
     * 开始消失定时器
     * @param sec 秒
     */
    private void startDismissTimer(int sec) {
        // Cancels any pending timer first, so at most one dismiss is pending and a second call
        // restarts the countdown.
        cancelDismissTimer();
        dismissTimer = new DismissTimer("dismiss_timer");
        dismissTimer.scheduleDismiss(sec);
    }

    /**
     * 设置大小
     */
    public void setSize(int width, int height) {
        // Can be called again to resize; it reapplies the same content view with new params.
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }

    /**
     * 设置进度
     */
    public void setProgress(int progress, String title) {
        progressBar.setProgress(progress);
        titleText.setText(title);
    }

    /**
     * 设置关闭按钮回调
     */
    public void setCallback(VCallBack callback) {
        this.callback = callback;
    }

    /**
     * 设置关闭按钮可见
     */
    public void setCloseVisible(boolean visible) {
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMax(int max) {
        // Values passed to setProgress are relative to this maximum.
        progressBar.setMax(max);
    }

    /**
     * 开始自动消失定时器
     */
    public void startAutoDismiss() {
        startDismissTimer(autoDismissSeconds);
    }

    /**
     * 成功的结果显示
     */
    public void showSuccess(String desc) {
        // Hides close, puts the finish icon on the title and clears its text, leaving only the
        // description.
        closeButton.setVisibility(View.GONE);
        ViewUtils.setTextDrawable(context, titleText, R.drawable.ic_dialog_finish);
        titleText.setText("");
        descText.setText(desc);
    }

    /**
     * 设置描述
     */
    public void setDesc(String desc) {
        descText.setText(desc);
    }

    /**
     * 设置标题
     */
    public void setTitle(String desc) {
        titleText.setText(desc);
    }

    @Override
    public void show() {
        super.show();
    }

    private final class DismissTimer extends VTimer {
        DismissTimer(String name) {
            super(name);
        }

        private void scheduleDismiss(int sec) {
            schedule(new TimerTask() {
                @Override
                public void run() {
                    // Clears its own timer reference before dismissing, so a later
                    // startDismissTimer creates a new timer.
                    cancelDismissTimer();
                    dismiss();
                }
            }, sec * 1000);
        }
    }
}
