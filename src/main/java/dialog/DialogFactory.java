/*
 * Builds the app's centred dialogs at a width derived from the screen, with wrap-content height.
 * Each builder takes 80% of the shorter screen side, and the message and WeChat builders switch to
 * 60% of the screen width on large screens. The flow reminder builder consults the flow manager to
 * pick first-time or level text, and it may return null when no reminder applies.
 */
package dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.cam.pelnoren_app.R;

import app.core.AppConfig;
import app.core.AppServices;
import app.flow.FlowController;

public class DialogFactory {
    public static FlowRemindDialog createFlowRemindDialog(Context context, boolean remindLevelOnly) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int wid = dm.widthPixels;
        int hig = dm.heightPixels;
        // Uses the shorter side so the width stays the same across rotations; for 1080x2340 or
        // 2340x1080 both give 864 pixels.
        int dialogWidth = (wid > hig) ? (int) (hig * 0.8) : (int) (wid * 0.8);

        String remindText;
        FlowRemindDialog flowRemindDialog = null;
        // Checks only the level reminder; returns null when isLevelRemind(true) is false.
        if (remindLevelOnly) {//只提醒流量消耗等级
            if (AppServices.getInstance().flowManager.isLevelRemind(true)) {
                remindText = String.format(context.getString(R.string.flow_remind_level), FlowController.formatFlow(AppServices.getInstance().flowManager.usedFlow()));
                flowRemindDialog = new FlowRemindDialog(context, remindText, dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            }
            return flowRemindDialog;
        }

        // A first-time reminder takes priority over a level reminder.
        if (AppServices.getInstance().flowManager.isFirstRemind()) {
            remindText = context.getString(R.string.flow_remind_first);
            // Passing true shows the no-remind option, whose toggle then writes the first-remind
            // flag; the level branch passes false, so its toggle writes the level-remind flag.
            flowRemindDialog = new FlowRemindDialog(context, remindText, dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        } else if (AppServices.getInstance().flowManager.isLevelRemind(true)) {
            remindText = String.format(context.getString(R.string.flow_remind_level), FlowController.formatFlow(AppServices.getInstance().flowManager.usedFlow()));
            flowRemindDialog = new FlowRemindDialog(context, remindText, dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        // Null when neither reminder applies, so callers must check before showing.
        return flowRemindDialog;
    }

    public static MessageDialog createMessageDialog(Context context, String remindText) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int wid = dm.widthPixels;
        int hig = dm.heightPixels;
        int dialogWidth = (wid > hig) ? (int) (hig * 0.8) : (int) (wid * 0.8);
        if(AppConfig.isLargeScreen()){
            // On large screens it takes 60% of widthPixels whatever the orientation; a
            // 2560-pixel-wide screen gives 1536.
            dialogWidth = (int) ((float)dm.widthPixels*0.6);
        }
        MessageDialog infoDialog = new MessageDialog(context, remindText, dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        return infoDialog;
    }

    public static InfoEditDialog createEditDialog(Context context, String remindText) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int wid = dm.widthPixels;
        int hig = dm.heightPixels;
        int dialogWidth = (wid > hig) ? (int) (hig * 0.8) : (int) (wid * 0.8);
        // Unlike the message and WeChat builders, this one has no large-screen override.
        InfoEditDialog infoDialog = new InfoEditDialog(context, remindText, dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        return infoDialog;
    }

    public static WechatJumpDialog createWechatDialog(Context context, String remindText) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int wid = dm.widthPixels;
        int hig = dm.heightPixels;
        int dialogWidth = (wid > hig) ? (int) (hig * 0.8) : (int) (wid * 0.8);
        if(AppConfig.isLargeScreen()){
            dialogWidth = (int) ((float)dm.widthPixels*0.6);
        }
        WechatJumpDialog infoDialog = new WechatJumpDialog(context, remindText, dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        return infoDialog;
    }
}
