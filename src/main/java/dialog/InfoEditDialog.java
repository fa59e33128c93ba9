/*
 * Edits a single text of at most 80 characters, with a remaining-character counter and a confirm
 * button that is enabled only while text is present. Calls to show, showWithTimeout, dismiss and
 * setContent from a thread other than the main thread are posted to the handler, which repeats the
 * same work on its own looper. Showing first closes whatever is registered under the dialog's
 * name, and dismissing hides the soft keyboard before closing.
 */
package dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 信息编辑对话框
 * @ClassName: InfoEditDialog
 *
 */
public class InfoEditDialog extends DialogBase {

    private TextView cancelButton;
    private TextView confirmButton;
    private EditText editText;
    /**
     * When true, each show schedules a keyboard toggle 200 ms later.
     */
    private boolean keyboardOnShow = false;
    private boolean confirmed;
    private TextView wordCountText;
    private String wordCountHint;
    /**
     * Built with the no-argument constructor, so its messages run on the looper of the thread that
     * creates the dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // Codes match the public methods: 0 sets the text, 2 dismisses, 3 shows, 4 shows
                // with the seconds in arg1; code 1 sets cancel clickability from a Boolean obj.
                switch (msg.what) {
                    case 0:
                        editText.setText((String) msg.obj);
                        break;
                    case 1:
                        cancelButton.setClickable((Boolean) msg.obj);
                        break;
                    case 2:
                        hideKeyboard();
                        // Calls super directly so the dismiss override does not post again.
                        InfoEditDialog.super.dismiss();
                        break;
                    case 3:
                        // Same name that was passed to the super constructor.
                        dismissByName("waiting_cancel_dlg");
                        InfoEditDialog.super.show();
                        if (keyboardOnShow) {
                            scheduleShowKeyboard();
                        }
                        break;
                    case 4:
                        dismissByName("waiting_cancel_dlg");
                        InfoEditDialog.super.showWithTimeout(msg.arg1);
                        break;
                }
            } catch (Exception e) { }
        }
    };

    public InfoEditDialog(Context context, String content, int width, int height) {
        super(context, "waiting_cancel_dlg");
        context.getResources().getDisplayMetrics();

        setContentView(View.inflate(context, R.layout.info_edit_dialog, null), new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        confirmButton = (TextView) findViewById(R.id.confirm_btn);
        editText = (EditText) findViewById(R.id.info_text);
        editText.setMovementMethod(ScrollingMovementMethod.getInstance());

        wordCountText = (TextView) findViewById(R.id.info_word_num_text);
        wordCountHint = getContext().getString(R.string.comm_word_num_hint);
        // Set before the watcher is added; the content set after bindListeners updates it.
        wordCountText.setText(MessageFormat.format(wordCountHint, "80/80"));//初始状态

        bindListeners();
        // Runs after the watcher is attached so the counter and confirm state match the content;
        // "hello" gives 75/80 with confirm enabled, and text longer than 80 is cut by the length
        // filter, giving 0/80.
        editText.setText(content);
    }

    /**
     * 显示键盘
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) ownerContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles, so if the keyboard is already visible this hides it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) ownerContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edit field's window token; before the dialog is attached to a window there may
        // be no token.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmed = false;
                dismiss();
            }
        });

        // 设置字数可输入80
        int maxLength = 80;
        // Limits typed and pasted input as well as text set through setText.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Shows remaining characters; 30 typed gives "50/80".
                            wordCountText.setText(MessageFormat.format(wordCountHint, 80-s.length()+"/80"));
                            //修改完成按钮的颜色
                            if(s.length()>0){
                                confirmButton.setTextColor(ownerContext.getResources().getColor(R.color.comm_theme_color));
                                confirmButton.setEnabled(true);
                            }else{
                                confirmButton.setTextColor(ownerContext.getResources().getColor(R.color.gray_80));
                                confirmButton.setEnabled(false);
                            }
                        }
                    });

    }

    private void scheduleShowKeyboard() {
        // Each call creates a new java.util.Timer, and the toggle runs on that timer's thread 200
        // ms later.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                showKeyboard();
            }
        }, 200);
    }

    @Override
    public void showWithTimeout(int message) {
        // On the main thread it acts directly; otherwise it posts code 4 with the seconds in arg1.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissByName("waiting_cancel_dlg");
            super.showWithTimeout(message);
        } else {
            Message msg = handler.obtainMessage(4);
            msg.arg1 = message;
            handler.sendMessage(msg);
        }
    }

    public void setConfirmListener(View.OnClickListener l) {
        // Confirm has no listener until this is called; the text watcher controls whether it is
        // enabled.
        confirmButton.setOnClickListener(l);
    }

    @Override
    public void dismiss() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideKeyboard();
            super.dismiss();
        } else {
            Message msg = handler.obtainMessage(2);
            handler.sendMessage(msg);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * On the main thread the text is set directly; otherwise it goes through the handler.
     */
    public void setContent(String content) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            editText.setText(content);
            return;
        }
        Message msg = handler.obtainMessage(0, content);
        handler.sendMessage(msg);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void onConfirm() { }

    @Override
    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissByName("waiting_cancel_dlg");
            super.show();
            if (keyboardOnShow) {
                scheduleShowKeyboard();
            }
        } else {
            Message msg = handler.obtainMessage(3);
            handler.sendMessage(msg);
        }
        //光标移到文本末尾
        int selectionStart = (null == editText.getText().toString() || editText.getText().toString().length() <= 0) ? 0 : editText.getText().toString().length();
        try {
            editText.setSelection(selectionStart);
        } catch (Exception e) {
            VLog.e("VDialog",e);
        }
    }
}
