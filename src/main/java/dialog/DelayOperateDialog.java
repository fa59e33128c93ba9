/*
 * Runs a non-cancelable countdown dialog that subclasses react to through onTimeout. start stores
 * the second count, starts a repeating VTimer task and shows the wrapped DialogUtils with the same
 * timeout. The timer task reads and decrements remainingSeconds, and the handler forwards only
 * non-negative counts. dismiss stops the timer before closing the dialog.
 */
package dialog;

import android.content.Context;
import android.os.Message;

import com.bririrex.app.sdk.utils.VTimer;

import java.util.TimerTask;

import app.ui3.WeakOwnerHandler;

/**
 * Countdown dialog. Each second the timer posts 0x1a20, and onTimeout runs on the handler's thread
 * with the remainingSeconds value carried by that message.
 */
public abstract class DelayOperateDialog {
    private int remainingSeconds;
    private VTimer timer;
    private DialogUtils dialog;

    private WeakOwnerHandler<DelayOperateDialog> handler =
            new WeakOwnerHandler<DelayOperateDialog>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x1a20) {
                if (msg.arg1 >= 0) {
                    onTimeout(msg.arg1);
                }
            }
        }
    };

    public DelayOperateDialog(Context context, String name) {
        this.dialog = new DialogUtils(context, "delay_operate_dlg", name);
        this.dialog.cancelable = false;
    }

    private void startTimer() {
        timer = new VTimer("delay_operate_wait_timer");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // dismiss nulls the field, so a tick that is already running returns without
                // posting.
                if (timer == null) {
                    return;
                }

                // Trace for start(3): ticks at 1, 2, 3 and 4 seconds post 3, 2, 1 and 0; at 5
                // seconds the count is -1 and the timer is cancelled, so onTimeout(0) is the last
                // callback.
                if (remainingSeconds < 0) {
                    timer.cancel();
                } else {
                    handler.sendMessage(handler.obtainMessage(0x1a20, remainingSeconds, 0));
                }
                remainingSeconds -= 1;
            }
        }, 1000, 1000);
    }

    public void dismiss() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        dialog.dismiss();
    }

    public abstract void onTimeout(int second);


    public void setMessage(String msg) {
        dialog.setMessage(msg);
    }

    /**
     * Call once per countdown; a second call starts another timer and the old one is no longer
     * reachable through the field.
     */
    public void start(int sec) {
        remainingSeconds = sec;
        startTimer();
        dialog.showWithTimeout(sec);
    }
}
