/*
 * Loading dialog with a message and a cancel button that can be shown, dismissed, retitled and
 * toggled from any thread. Calls made off the main looper become handler messages (0 text, 1
 * button state, 2 dismiss, 3 show, 4 dismiss with code), which the handler then applies; show and
 * dismissWithCode first call LoadingDialog.prepareTag with the dialog's tag. A cancel press is
 * handled only once until setLoading runs again, and it then notifies the callback, calls onCancel
 * and dismisses.
 */
package dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

import app.callback.ResultCallback;
import app.core.AppConfig;

public class WaitingCancelDialog extends LoadingDialog {
	private DisplayMetrics metrics;
	private TextView cancelButton;
	private TextView waitingText;
	private boolean cancelled;
	private ResultCallback callback;
	/**
	 * Created without a Looper argument, so it is bound to the looper of the thread that builds
	 * the dialog, and every message runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			    waitingText.setText((String) msg.obj);
				break;
			case 1:
				cancelButton.setClickable((boolean) msg.obj);
				// A disabled button is greyed out, and an enabled one uses the white text color.
				cancelButton.setTextColor(!(boolean) msg.obj
						? context.getResources().getColor(R.color.gray_80)
						: context.getResources().getColor(R.color.comm_text_color_white));
				break;
			case 2:
				WaitingCancelDialog.super.dismiss();
				break;
			case 3:
				LoadingDialog.prepareTag("waiting_cancel_dlg");
				WaitingCancelDialog.super.show();
				break;
			case 4:
				LoadingDialog.prepareTag("waiting_cancel_dlg");
				// arg1 carries the result code passed to dismissWithCode.
				WaitingCancelDialog.super.dismissWithCode((int) msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	public WaitingCancelDialog(Context context, String message) {
		super(context, "waiting_cancel_dlg");
		metrics = context.getResources().getDisplayMetrics();
		View view = View.inflate(context, AppConfig.isCarMode() ? R.layout.widget_dialog_waiting_cancel_car
				: R.layout.widget_dialog_waiting_cancel, null);
		// Portrait takes half the screen width and 30% of the height. In landscape the short side
		// sets the width, so 1920x1080 gives 540x576. Car mode in landscape uses 25% by 48%
		// instead, giving 480x518.
		int width = (int) (metrics.widthPixels * 0.5);
		int height = (int) (metrics.heightPixels * 0.3);
		if (metrics.widthPixels > metrics.heightPixels) {
			width = (int) (metrics.heightPixels * 0.5);
			height = (int) (metrics.widthPixels * 0.3);
			if (AppConfig.isCarMode()) {
                width = (int)(metrics.widthPixels*0.25);
                height = (int)(metrics.heightPixels*0.48);
            }
		}
		setContentView(view, new ViewGroup.LayoutParams(width, height));
		cancelButton = (TextView) this.findViewById(R.id.cancel_btn);
		waitingText = (TextView) findViewById(R.id.waitting_text);
		waitingText.setText(message);
		initListeners();
	}

	private void initListeners() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClicked();
			}
		});
	}

	@Override
	public void dismissWithCode(int resultCode) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			LoadingDialog.prepareTag("waiting_cancel_dlg");
			super.dismissWithCode(resultCode);
			return;
		}
		Message msg = handler.obtainMessage(4,resultCode,0);
		handler.sendMessage(msg);
	}

	/**
	 * Called after the user cancels; does nothing by default.
	 */
	public void onCancel() {
	}

	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	public void setLoading(boolean loading) {
		// Also clears the cancelled flag so a new cancel press is accepted; the button update
		// always goes through the handler, even on the main thread.
		cancelled = false;
		Message msg = handler.obtainMessage(1, loading);
		handler.sendMessage(msg);
	}

	@Override
	public void dismiss() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.dismiss();
			return;
		}
		Message msg = handler.obtainMessage(2);
		handler.sendMessage(msg);
	}
	
	@Override
	public void show() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			LoadingDialog.prepareTag("waiting_cancel_dlg");
			super.show();
			return;
		}
		Message msg = handler.obtainMessage(3);
		handler.sendMessage(msg);
	}

	public void onCancelClicked() {
		if (cancelled) {
			return;
		}
		// setLoading clears cancelled, so the flag must be set after it; otherwise a second press
		// would pass the guard.
		setLoading(false);
		cancelled = true;
		// The callback gets true, then onCancel runs, then the dialog is dismissed, all on the
		// handler's thread.
		handler.post(new Runnable() {
			public void run() {
				if (callback != null)
					callback.callBack(true);
				onCancel();
				dismiss();
			}
		});
	}

	/**
	 * Updates the waiting text through the handler.
	 */
	public void setMessage(String message) {
		Message msg = handler.obtainMessage(0, message);
		handler.sendMessage(msg);
	}

	/**
	 * Returns true if the cancel flag was set to true which indicates the
	 * process of this dialog has been cancelled by the user.
	 */
	public boolean isCancelled() {
		return cancelled;
	}
}
