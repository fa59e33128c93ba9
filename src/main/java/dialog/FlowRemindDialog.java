/*
 * Shows a flow-usage reminder with cancel and confirm buttons and an optional "no remind" toggle.
 * The toggle writes straight to the flow manager, and the constructor's noRemindOption flag
 * chooses which setting it controls. Confirm has no handler until setConfirmListener is called.
 */
package dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

import app.core.AppServices;

/**
 * 流量提醒对话框
 * @ClassName: FlowRemindDialog
 *
 */
public class FlowRemindDialog extends DialogBase {
    private View cancelButton;
    private View confirmButton;
    private View noRemindLayout;
    private ImageView checkIcon;
    private boolean noRemind = false;
    private boolean showNoRemindOption = true;
    private TextView infoText;

    public FlowRemindDialog(Context context, String message, int width, int height, boolean noRemindOption) {
        super(context, "waiting_cancel_dlg");
        context.getResources().getDisplayMetrics();
        // Also selects which flag setNoRemindChecked writes, even when the option's layout is
        // hidden.
        showNoRemindOption = noRemindOption;

        setContentView(View.inflate(context, R.layout.flow_remind_dialog, null), new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        cancelButton = findViewById(R.id.cancel_btn);
        confirmButton = findViewById(R.id.confirm_btn);
        noRemindLayout = findViewById(R.id.no_remind_ly);
        checkIcon = (ImageView) findViewById(R.id.iv_duty_confirm);

        if (!showNoRemindOption) {
            noRemindLayout.setVisibility(View.GONE);
        }

        infoText = (TextView) findViewById(R.id.info_text);
        if (message != null) {
            infoText.setText(message);
        }

        bindListeners();
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
                // Runs the onCancel hook before dismissing; setCancelListener replaces this
                // listener, and after that neither runs.
                dismiss();
            }
        });

        noRemindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean noRemindOri = noRemind;
                noRemind = !noRemind;
                setNoRemindChecked(noRemind);
            }
        });
        // Runs at construction with noRemind false, so building the dialog sets the chosen remind
        // flag to true.
        setNoRemindChecked(noRemind);
    }

    public void setNoRemindChecked(boolean check) {
        checkIcon.setImageResource(check ? R.drawable.event_checked : R.drawable.event_unchecked);

        if (showNoRemindOption) {
            // Inverted: checked means stop reminding, so it stores false.
            AppServices.getInstance().flowManager.setFirstRemind(!check);
        } else {
            AppServices.getInstance().flowManager.setLevelRemind(!check);
        }
    }

    public void setConfirmListener(android.view.View.OnClickListener l) {
        confirmButton.setOnClickListener(l);
    }

    public void setCancelListener(android.view.View.OnClickListener l) {
        cancelButton.setOnClickListener(l);
    }

    /**
     * Empty hook that subclasses override to react to the cancel button.
     */
    public void onCancel() {}
}
