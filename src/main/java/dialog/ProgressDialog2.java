/*
 * Shows a progress message dialog sized from the shorter screen side, with an optional close
 * button. Two ways end it: dismissAfterDelay runs a private timer that dismisses after one second,
 * and startTimeout delegates a 100-second dismiss to the base class. The timer field is shared by
 * scheduling, cancelling and the timer task itself, so at most one private timer is pending. The
 * remaining methods are thin aliases over show, text setting and delayed dismissal.
 */
package dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.welneria.ScreenUtils;
import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VTimer;

import java.util.TimerTask;

public class ProgressDialog2 extends DialogBase {
    protected Context context;
    private View contentView;
    private ImageView closeButton;
    private TextView progressText;

    /**
     * Seconds handed to the base dismissAfter by startTimeout.
     */
    private int displayTimeout = 100;// 超时时间
    private DismissTimer dismissTimer;
    /**
     * Seconds used by dismissAfterDelay for the private timer.
     */
    private int dismissDelay = 1;// 取消操作延迟时间


    public ProgressDialog2(Context context) {
        super(context, "File_Operate_Progress_Dialog");
        this.context = context;
        contentView = getLayoutInflater().inflate(R.layout.obd_connect_dlg_layout, null);
        closeButton = (ImageView)contentView.findViewById(R.id.btn_close_dialog);
        progressText = (TextView) contentView.findViewById(R.id.progress_desc);

        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(context);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // 以屏幕较短的一边为基准
        int size;
        // 70% of the shorter side, with height half the width. On 1080x1920 that gives 756x378.
        if(height > width){
            size = (int)(width * 0.7);
        }else{
            size = (int)(height * 0.7);
        }
        setSize(size, size / 2);
    }

    private void cancelDismissTimer() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    private void scheduleDismiss(int seconds) {
        // Cancels any pending timer first, so repeated calls restart the countdown instead of
        // stacking.
        cancelDismissTimer();
        dismissTimer = new DismissTimer("dismiss_timer");
        dismissTimer.scheduleAfter(seconds);
    }

    private final class DismissTimer extends VTimer {

        DismissTimer(String name) {
            super(name);
        }

        private void scheduleAfter(int delaySecond) {
            this.schedule( new TimerTask() {
                @Override
                public void run() {
                    // Clears the field before dismissing so a later scheduleDismiss starts from no
                    // timer.
                    cancelDismissTimer();
                    dismiss();
                }
            },delaySecond*1000);
        }

    }

    public void setSize(int width, int height) {
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }

    public void setCloseVisible(boolean visible) {

        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setProgressTextRes(int id) {

        setProgressText(context.getString(id));
    }

    public void dismissAfterDelay() {
        scheduleDismiss(dismissDelay);
    }

    public void startTimeout() {
        super.dismissAfter(displayTimeout);
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }

    @Override
    public void show() {
        super.show();
    }

    public void setTip(int id) {
        setProgressTextRes(id);
    }

    public void showDialog() {
        show();
    }

    public void dismissDelayed() {
        dismissAfterDelay();
    }
}
