/*
 * Shows a message with an open button and a close icon. An open click sets jumpClicked, calls the
 * result callback and the click listener when each is set, and then dismisses. The close icon only
 * dismisses.
 */
package dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

import app.callback.ResultCallback;

/**
 * 信息提醒对话框
 * @ClassName: WechatJumpDialog
 *
 */
public class WechatJumpDialog extends DialogBase {

    private final TextView messageText;
    private final Button openButton;
    private boolean jumpClicked;
    private ResultCallback callback;
    private MessageDialog.ClickListener listener;
    private final ImageView closeButton;

    public WechatJumpDialog(Context context, String message, int width, int height) {
        super(context, "general_single_button_dlg");
        context.getResources().getDisplayMetrics();

        // Unlike the other dialogs, this one applies the given height as well as the width.
        setContentView(View.inflate(context, R.layout.info_dialog_jump_wechat, null), new ViewGroup.LayoutParams(width, height));
        messageText = (TextView)findViewById(R.id.info_text);
        openButton = (Button)findViewById(R.id.btn_open_wechat);
        messageText.setText(message);

        closeButton = (ImageView) findViewById(R.id.dialog_close);
        bindListeners();
    }

    private void bindListeners() {
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                jumpClicked = true;
                if (null != callback){
                    callback.callBack(null);
                }
                if (null != listener){
                    listener.onClick();
                }

                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Replaces the handler installed by bindListeners, so the callback, the listener and the
     * automatic dismiss no longer run unless the new listener does them.
     */
    public void setOpenListener(android.view.View.OnClickListener l) {
        openButton.setOnClickListener(l);
    }


}
