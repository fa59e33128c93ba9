package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Small popups next to a view: a hint over a seek bar, a tip over a button, a choice list under a
 * control. A popup closes when touched outside.
 */
public class PopupHelper {

    private static PopupWindow create(View content) {
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        return popup;
    }

    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A choice list: shown above the anchor. */
    public PopupWindow createPopup(Activity activity, View anchor, View content) {
        return showPopup(activity, anchor, content, 0);
    }

    /** Shown at a window position (x, y). */
    public PopupWindow showPopup(Context context, View anchor, View content, int[] location) {
        PopupWindow popup = create(content);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
        return popup;
    }

    /** Shown centred above the anchor, gapDp apart. */
    public PopupWindow showPopup(Context context, View anchor, View content, int gapDp) {
        PopupWindow popup = create(content);
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = -anchor.getHeight() - content.getMeasuredHeight() - dp(context, gapDp);
        popup.showAsDropDown(anchor, x, y);
        return popup;
    }

    /** Shown under the anchor, moved by (xoffDp, yoffDp). */
    public PopupWindow showPopup(Context context, View anchor, View content, int xoffDp, int yoffDp) {
        PopupWindow popup = create(content);
        popup.showAsDropDown(anchor, dp(context, xoffDp), dp(context, yoffDp));
        return popup;
    }

    /** A tip: shown above the anchor, gapDp apart. */
    public PopupWindow show(Context context, View anchor, View content, int gapDp) {
        return showPopup(context, anchor, content, gapDp);
    }
}
