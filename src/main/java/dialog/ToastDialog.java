/*
 * Shows a small icon-and-message toast dialog that closes itself after a few seconds. It is built
 * with the DialogStyle theme under the "general_no_button_dlg" tag. Its size is a fixed fraction
 * of the screen, and show hands off to the base timed dismiss.
 */
package dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

/**
* 描述：用于显示文本信息的提示框
*/
public class ToastDialog extends DialogBase {
	private TextView messageView;
	private ImageView iconView;
	/**
	 * Seconds used by show for the timed dismiss.
	 */
	private int displaySeconds = 3;
	private int dialogWidth;
	private int dialogHeight;

	/**
	 * @param context  app 关联
	 */
	public ToastDialog(Context context) {
		super(context, R.style.DialogStyle, "general_no_button_dlg");
		View rootView = View.inflate(context, R.layout.dialog_info_toast_layout, null);
		messageView = (TextView)rootView.findViewById(R.id.info_toast_text);
		iconView = (ImageView)rootView.findViewById(R.id.info_toast_img);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// 30% of the shorter side by 15% of the longer side. For 1080x1920, in either orientation,
		// that is 324x288.
		dialogWidth = (int)(metrics.widthPixels * 0.3);
		dialogHeight = (int)(metrics.heightPixels * 0.15);
		if(metrics.widthPixels > metrics.heightPixels){
			dialogWidth = (int)(metrics.heightPixels*0.3);
			dialogHeight = (int)(metrics.widthPixels * 0.15);
		}

		setContentView(rootView, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
	}

	public void setIconResource(int resId) {
		iconView.setImageResource(resId);
	}

	public void setMessage(String msg) {
		messageView.setText(msg);
	}
	@Override
	public void dismissAfter(int sec) {

		super.dismissAfter(sec);
	}
	
	@Override
	public void show() {
		// Does not call super.show; it relies on the base dismissAfter with 3 seconds.
		dismissAfter(displaySeconds);
	}
	
}
