/*
 * Builds a general prompt dialog with title, info text, optional hint, and cancel and confirm
 * buttons. Its size is either given by the caller or derived from the screen and a style code. The
 * show, dismiss and dismissAfter calls run directly on the main thread. From any other thread they
 * are posted as messages to a Handler, which repeats the same work there. Before it is shown, any
 * dialog under the shared "waiting_cancel_dlg" tag is dismissed by tag. Cancel runs a fixed chain:
 * flag, hook, callback, listener, then dismiss.
 */
package dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.callback.ResultCallback;
import app.core.AppConfig;
import com.cam.pelnoren_app.R;

/**
 * 通用提示消息框
 *
 */
public class InfoDialog extends DialogBase{
	private View rootView;
	private DisplayMetrics metrics;
	private TextView titleView;
	private TextView cancelButton;
	private TextView confirmButton;
	private CancelListener cancelListener;
	private TextView infoText;
	/**
	 * Set true only by the cancel button; the back key leaves it false.
	 */
	private boolean cancelled;
	private TextView hintText;
	private ResultCallback callback;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so
	 * posted work runs there. Any exception inside handleMessage is caught and discarded.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try{
				switch (msg.what) {
					case 0:
						// 弹框提示消息
						infoText.setText((String) msg.obj);
						break;

					case 1:
						// 设置取消按钮是否可点击
						cancelButton.setClickable((boolean)msg.obj);
						break;

					// Posted by dismiss() when it is called off the main thread.
					case 2:
						InfoDialog.super.dismiss();
						break;

					// Posted by show() off the main thread. It does the same dismiss-by-tag then
					// show that the main-thread branch does.
					case 3:
						DialogBase.dismissByTag("waiting_cancel_dlg");
						InfoDialog.super.show();
						break;
					// arg1 carries the seconds value from dismissAfter.
					case 4:
						DialogBase.dismissByTag("waiting_cancel_dlg");
						InfoDialog.super.dismissAfter(msg.arg1);
						break;
					default:
						break;
				}
			}catch(Exception e){}
		};
	};

	public InfoDialog(Context context, String info, int dlgStyle) {
		this(context, info, dlgStyle, false);
	}

	/**
	 * Caller supplies the exact width and height. The views are looked up on the dialog itself, so
	 * setContentView must come first or findViewById returns null.
	 */
	public InfoDialog(Context context, String info, int w, int h) {
		super(context, "waiting_cancel_dlg");
		metrics = context.getResources().getDisplayMetrics();
		int resId = R.layout.info_dialog_two_btn;
		if (AppConfig.isCarMode()) {
			resId = R.layout.info_dialog_two_btn_car;
		}
		View rootView = View.inflate(context, resId, null);
		setContentView(rootView, new ViewGroup.LayoutParams(w, h));
		titleView = (TextView)findViewById(R.id.title);
		cancelButton = (TextView)findViewById(R.id.cancel_btn);
		confirmButton = (TextView)findViewById(R.id.confirm_btn);
		infoText = (TextView)findViewById(R.id.info_text);
		hintText = (TextView)findViewById(R.id.hint_text);

		infoText.setText(info);

		infoText.setMovementMethod(ScrollingMovementMethod.getInstance());

		setupCancelListener();
	}
	/**
	 * Sizes from the screen. Width is 80% of the shorter side. Height is 30% of the longer side,
	 * or 40% when twoind is set. For 1080x1920, in either orientation, that gives width 864 and
	 * height 576 (or 768). This constructor always uses the non-car layout.
	 */
	public InfoDialog(Context context, String info, int dlgStyle, boolean twoind) {
		super(context, "waiting_cancel_dlg");
		metrics = context.getResources().getDisplayMetrics();
		rootView = View.inflate(context, R.layout.info_dialog_two_btn, null);
		int width = (int)(metrics.widthPixels * 0.8);
		int height = (int)(metrics.heightPixels * 0.3f);
		if (twoind){
			height = (int)(metrics.heightPixels * 0.4f);
		}
		if(metrics.widthPixels > metrics.heightPixels){
			width = (int)(metrics.heightPixels*0.8);
			height = (int)(metrics.widthPixels * 0.3f);
			if (twoind){
				height = (int)(metrics.widthPixels * 0.4f);
			}
		}
		titleView = (TextView)rootView.findViewById(R.id.title);
		cancelButton = (TextView)rootView.findViewById(R.id.cancel_btn);
		confirmButton = (TextView)rootView.findViewById(R.id.confirm_btn);
		infoText = (TextView)rootView.findViewById(R.id.info_text);
		hintText = (TextView)rootView.findViewById(R.id.hint_text);

        infoText.setText(info);

		infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Measures with UNSPECIFIED specs so the button reports its natural height before it is
		// attached or laid out.
		confirmButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int h = confirmButton.getMeasuredHeight();
		// Styles 1 and 2 add one and a half button heights, and style 3 adds three. With a 100 px
		// button, style 3 turns 576 into 876. Other style values add nothing.
		if (dlgStyle == 1 || dlgStyle == 2){
			height += (h*1.5);
		}else  if (dlgStyle == 3){
			height += h*3;
		}
		setContentView(rootView, new ViewGroup.LayoutParams(width, height));
		
		setupCancelListener();
	}

	private void setupCancelListener() {
		// Cancel order: set the flag, run the onCancelled hook, call the callback with null,
		// notify the listener, then dismiss.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelled = true;
				onCancelled();
				if (callback != null) {
					callback.callBack(null);
				}
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
				dismiss();
			}
		});
	}
	
	/**
	 * Empty hook for subclasses, called only from the cancel button.
	 */
	public void onCancelled() {}
	
	public void setCancelText(String text) {
        cancelButton.setText(text);
    }

	public void setCancelTextColor(int colorId) {
		if (cancelButton != null) {
			// colorId is a color resource id resolved through dialogContext, not a raw ARGB value.
			cancelButton.setTextColor(dialogContext.getResources().getColor(colorId));
		}
	}

	public void setCancelVisible(boolean visible) {

		cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setConfirmText(String text) {
		confirmButton.setText(text);
	}

	/**
	 * No default confirm handler is installed, so the confirm button dismisses nothing unless the
	 * listener does. Each call replaces the previous listener.
	 */
	public void setConfirmClickListener(View.OnClickListener listener) {
		confirmButton.setOnClickListener(listener);
	}

	public void setOnOkClickListener(View.OnClickListener listener) {
		setConfirmClickListener(listener);
	}

	public void setOkClickListener(View.OnClickListener listener) {
		setConfirmClickListener(listener);
	}

	public void setConfirmListener(View.OnClickListener listener) {
		setConfirmClickListener(listener);
	}

	public void setOkText(String text) {
		setConfirmText(text);
	}

	public void setTitleText(String title) {
		setTitle(title);
	}

	public void setCancelCallback(ResultCallback callback) {
		setCallback(callback);
	}

	public void setHintText(String hint) {
		// Makes the hint view visible on every call, even for an empty hint.
		hintText.setVisibility(View.VISIBLE);
		hintText.setText(hint);
	}

	public TextView getInfoText() {
       return infoText != null ?infoText:null;
    }

	public void setTitle(String title) {
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
	}

	@Override
	public void onBackPressed() {
		// Back acts only when cancelable is set. It calls the callback with null but not
		// onCancelled or cancelListener, and leaves cancelled false.
		if(cancelable) {
			if (callback != null) {
				callback.callBack(null);
			}
			dismiss();
		}
	}

	public void setCallback(ResultCallback callback) {

		this.callback = callback;
	}

	@Override
	public void show() {
		// Main thread check. Off the main thread the work is posted as message 3 instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			DialogBase.dismissByTag("waiting_cancel_dlg");
			super.show();
		}else {
			Message msg = handler.obtainMessage(3);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void dismissAfter(int sec) {

		if (Looper.myLooper() == Looper.getMainLooper()) {
			DialogBase.dismissByTag("waiting_cancel_dlg");
			super.dismissAfter(sec);
		}else {
			Message msg = handler.obtainMessage(4);
			msg.arg1 = sec;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Only one listener is kept; a new call replaces the old one.
	 */
	public void setCancelListener(CancelListener listener){
		this.cancelListener = listener;
	}

	@Override
	public void dismiss() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.dismiss();
		}else {
			Message msg = handler.obtainMessage(2);
			handler.sendMessage(msg);
		}
	}

	public interface CancelListener {
		void onCancel();
	}
}
