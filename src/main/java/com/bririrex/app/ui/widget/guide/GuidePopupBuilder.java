package com.bririrex.app.ui.widget.guide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A first-use guide shown as a full-screen popup under the status bar; its indicator view is
 * placed next to the control it explains. A tap anywhere closes it.
 */
public class GuidePopupBuilder {
    private final Activity activity;
    private final int layoutRes;
    private View anchor;
    private int indicatorId;
    private OnGuideDismissListener dismissListener;

    public GuidePopupBuilder(Activity activity, int layoutRes) {
        this.activity = activity;
        this.layoutRes = layoutRes;
    }

    /** The control the guide points at, and the guide views (indicator, moving mark) for it. */
    public GuidePopupBuilder addIndicator(View anchor, int indicatorId, int moveViewId) {
        this.anchor = anchor;
        this.indicatorId = indicatorId;
        return this;
    }

    public GuidePopupBuilder setOnDismissListener(OnGuideDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public void show(final int offsetY) {
        View guide = View.inflate(activity, layoutRes, null);
        final PopupWindow popup = new PopupWindow(guide, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(160, 0, 0, 0)));
        guide.setOnClickListener(v -> popup.dismiss());
        popup.setOnDismissListener(() -> {
            if (dismissListener != null) dismissListener.onDismiss();
        });
        final View indicator = guide.findViewById(indicatorId);
        if (anchor != null && indicator != null) {
            guide.post(() -> {
                int[] at = new int[2];
                anchor.getLocationOnScreen(at);
                indicator.setX(at[0]);
                indicator.setY(at[1] - offsetY);
            });
        }
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, offsetY);
    }
}
