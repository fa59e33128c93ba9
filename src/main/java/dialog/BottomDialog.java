/*
 * Shows a bottom-anchored PopupWindow over an Activity and always displays it asynchronously.
 * Every show overload only calls scheduleShow, which posts message 6688 to the handler. If the
 * window is not yet showing, the handler dims the activity window when dimBackground is set, calls
 * Listener.onShow, switches soft input to adjust-resize and shows the window at the bottom of the
 * decor view. Dismissal reaches onDismiss, which each constructor registers; it restores full
 * window alpha and calls Listener.onDismiss.
 */
package dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;

import app.ui3.WeakOwnerHandler;

public class BottomDialog extends PopupWindow implements PopupWindow.OnDismissListener {
    private Activity activity;
    private boolean dimBackground = false;
    /**
     * Gates setBackgroundAlpha; when false, neither the dim on show nor the restore on dismiss
     * touches the activity window.
     */
    private boolean backgroundAlphaEnabled = true;
    private float dimAlpha = 0.5f;
    private WeakOwnerHandler<BottomDialog> handler = new WeakOwnerHandler<BottomDialog>(this) {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 6688) {
                    // Repeated scheduleShow calls queue several messages; only the first one shows
                    // the window, and the rest find isShowing true and do nothing.
                    if (!isShowing()) {
                        View contentView = activity.getWindow().getDecorView();
                        if (dimBackground) {
                            setBackgroundAlpha(dimAlpha);
                        }
                        if (null != listener) {
                            listener.onShow();
                        }
                        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        // Calls the PopupWindow implementation directly, because this class's
                        // showAtLocation override would only post another show message.
                        BottomDialog.super.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
                    }
                }
            } catch (Exception e) {}
        }
    };
    private Listener listener;
    public BottomDialog(Activity activity, View root) {
        this.activity = activity;
        setAnimationStyle(R.style.widget_dialog_bottom_style);
        setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(root);
        // Goes to super because this class overrides setOnDismissListener with an empty body;
        // without this call onDismiss would never run.
        super.setOnDismissListener(this);
    }

    public BottomDialog(Activity activity, View root, boolean fullScreen) {
        this.activity = activity;
        if (fullScreen) {
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setAnimationStyle(R.style.widget_dialog_bottom_style);
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setContentView(root);
        super.setOnDismissListener(this);
    }


    /**
     * 设置Activity窗口的透明度
     * @param bgAlpha 透明度值的范围：[0, 1]
     */
    private void setBackgroundAlpha(float bgAlpha){
        VLog.v("BottomDialog", "setBackgroundAlpha bgAlpha = "+bgAlpha);
        if(!backgroundAlphaEnabled){
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Alpha applies to the whole activity window; with dimAlpha 0.5 it is drawn at half
        // opacity until onDismiss sets it back to 1.
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Returns before the window appears; the show happens when the handler processes the message.
     */
    public void scheduleShow(){
        handler.sendEmptyMessage(6688);
    }

    public void onAlphaChanged(int key) {
    }

    public void setDimBackground(boolean dim){
        this.dimBackground = dim;
        Drawable backgroundDrawable = null;
        if (dim) {
            this.setOutsideTouchable(true);
            // With dimming on and a background already set, the existing drawable is kept and
            // outside touches stay enabled.
            if(getBackground()!=null){
                return;
            }
            backgroundDrawable = activity.getResources().getDrawable(R.drawable.comm_empty_inexist);
        }
        // Null when dim is false, which clears any background; otherwise the loaded resource.
        setBackgroundDrawable(backgroundDrawable);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onDismiss() {
        if (dimBackground) {
            setBackgroundAlpha(1f);
        }
        //开放监听给外部的dismiss回调
        if (null != listener) {
            listener.onDismiss();
        }
    }

    @Override
    @Deprecated
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
    }

    @Override
    public void showAsDropDown(View view) {
        scheduleShow();
    }
    @Override
    public void showAsDropDown(View view, int xoff, int yoff) {
        scheduleShow();
    }
    @Override
    public void showAtLocation(View view, int gravity, int x, int y) {
        scheduleShow();
    }

    public interface Listener{
        void onDismiss();
        void onShow();
    }
}
