/*
 * Shows a full-screen popup over an activity, sized from the default display's pixel metrics, with
 * an optional blur cover as background and a helper that anchors it at the bottom of the
 * activity's window.
 */
package app.ui2;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.cam.pelnoren_app.R;

public class CustomPopupWindow extends PopupWindow {
    Activity activity;
    private int width;
    private int height;

    public CustomPopupWindow(Activity activity, View view){
        this.activity = activity;
        updateSize();
        setContentView(view);
    }
    public void updateSize(){
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        //获取屏幕宽高
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The size comes from the display metrics, not from the visible frame measured above.
        this.width = outMetrics.widthPixels;
        this.height = outMetrics.heightPixels;
        setWidth(width);
        setHeight(height);
    }

    public void setBlurBackground(boolean isBlur){
        Drawable drawable = null;
        // Enabling blur also turns on outside-touchable; disabling only clears the background and
        // leaves that setting unchanged.
        if (isBlur){
            setOutsideTouchable(true);
            drawable = activity.getResources().getDrawable(R.drawable.bg_blur_cover);
        }else{
            drawable = null;
        }
        setBackgroundDrawable(drawable);

    }

    public void showAtBottom(){
        // Anchored to the decor view with bottom gravity and zero offsets.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM,0,0);
    }
}
