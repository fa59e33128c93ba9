/*
 * Shows a list of strings one page at a time in a fixed-size dialog. The confirm button advances
 * to the next item and dismisses on the last one. The cancel button is hidden. The index, the
 * items and the confirm label are shared between the click listener and the label refresh, which
 * switches the button text between "next" and the caller's label. Show, dismiss and dismissAfter
 * follow the same main-thread-or-Handler pattern as the other tagged dialogs.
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

import com.cam.pelnoren_app.R;

import java.util.List;

public class ListInfoDialog extends DialogBase{
	private View rootView;
	private DisplayMetrics metrics;
	private TextView titleView;
	private TextView cancelButton;
	private TextView confirmButton;
	private TextView infoText;
	private boolean cancelled;
	private List<String> items;
	/**
	 * -1 means no item is shown, which happens when the list is null or empty.
	 */
	private int currentIndex = -1;
	private String confirmLabel;

	/**
	 * Bound to the constructing thread's Looper. Message codes 2, 3 and 4 are posted by dismiss,
	 * show and dismissAfter from other threads, and exceptions are swallowed.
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

					case 2:
						ListInfoDialog.super.dismiss();
						break;

					case 3:
						DialogBase.dismissByTag("waiting_cancel_dlg");
						ListInfoDialog.super.show();
						break;
					case 4:
						DialogBase.dismissByTag("waiting_cancel_dlg");
						ListInfoDialog.super.dismissAfter(msg.arg1);
						break;
					default:
						break;
				}
			}catch(Exception e){}
		};
	};

	public ListInfoDialog(Context context, List<String> list, String confirmLabel) {
		super(context, "waiting_cancel_dlg");
		metrics = context.getResources().getDisplayMetrics();
		rootView = View.inflate(context, R.layout.listinfos_dialog, null);
		// Width is 80% of the shorter side and height is 30% of the longer side, plus three button
		// heights added below.
		int width = (int)(metrics.widthPixels * 0.8);
		int height = (int)(metrics.heightPixels * 0.3);
		if(metrics.widthPixels > metrics.heightPixels){
			width = (int)(metrics.heightPixels*0.8);
			height = (int)(metrics.widthPixels * 0.3);
		}
		titleView = (TextView)rootView.findViewById(R.id.title);
		cancelButton = (TextView)rootView.findViewById(R.id.cancel_btn);
		confirmButton = (TextView)rootView.findViewById(R.id.confirm_btn);
		infoText = (TextView)rootView.findViewById(R.id.info_text);
		TextView hintText = (TextView)rootView.findViewById(R.id.hint_text);
		// Hidden here, so in practice only the confirm button drives the listener.
		cancelButton.setVisibility(View.GONE);

		setTitle(dialogContext.getString(R.string.dev_alarm_info_show_title));

		items = list;
		this.confirmLabel = confirmLabel;
		if(items!=null && items.size()>0) {
			currentIndex=0;
			infoText.setText(items.get(currentIndex));
		}
		// Runs after the index is set, so the first label already reflects whether item 0 is the
		// last one.
		refreshConfirmLabel();

		infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
		confirmButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// UI调整，这里的高度，显示的是三个按钮的高度
		height += confirmButton.getMeasuredHeight()*3;
		setContentView(rootView, new ViewGroup.LayoutParams(width, height));
		
		setupButtons();
	}

	private void setupButtons() {

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Cancel sets the flag and the hook, then falls through to dismiss.
				if(v.getId()==R.id.cancel_btn) {
					cancelled = true;
					onCancelled();
				}else if(v.getId()==R.id.confirm_btn) {
                    // Confirm advances while items remain. With three items, clicks at index 0 and
                    // 1 move forward, and a click at index 2 falls through to dismiss. A null or
                    // empty list dismisses on the first click.
                    if (items != null && currentIndex < items.size() - 1) {
						currentIndex++;
						infoText.setText(items.get(currentIndex));
						refreshConfirmLabel();
                        return;
                    }
				}else {
					// Clicks from any other id return without dismissing.
					return;
				}

				dismiss();
			}
		};

		cancelButton.setOnClickListener(listener);
		confirmButton.setOnClickListener(listener);
	}

	private void refreshConfirmLabel(){
	    // With a null list the button keeps whatever text the layout gave it.
	    if(items==null) return;
		// For an empty list, currentIndex -1 equals size-1 (-1), so the caller's label is shown.
		if(currentIndex>=items.size()-1){
			confirmButton.setText(confirmLabel);
		}else{
			confirmButton.setText(dialogContext.getText(R.string.dev_alarm_info_show_next));
		}
	}

	@Override
	public void dismissAfter(int sec) {

		// Off the main thread, seconds travel in arg1 of message 4.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			DialogBase.dismissByTag("waiting_cancel_dlg");
			super.dismissAfter(sec);
		}else {
			Message msg = handler.obtainMessage(4);
			msg.arg1 = sec;
			handler.sendMessage(msg);
		}
	}

	public void setTitle(String title) {

		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
	}

	public void onCancelled() {}

	@Override
	public void dismiss() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.dismiss();
		}else {
			Message msg = handler.obtainMessage(2);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void show() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			DialogBase.dismissByTag("waiting_cancel_dlg");
			super.show();
		}else {
			Message msg = handler.obtainMessage(3);
			handler.sendMessage(msg);
		}
	}
}
