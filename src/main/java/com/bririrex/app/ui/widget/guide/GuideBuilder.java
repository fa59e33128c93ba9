package com.bririrex.app.ui.widget.guide;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * A first-use guide: a full-screen overlay showing a guide layout; its icon view is placed over the
 * control the guide explains. A tap anywhere closes it.
 */
public class GuideBuilder {
    private final Activity activity;
    private final int layoutRes;
    private View target;
    private int iconId;
    private OnGuideDismissListener dismissListener;

    public GuideBuilder(Activity activity, int layoutRes) {
        this.activity = activity;
        this.layoutRes = layoutRes;
    }

    /** The control the guide points at, and the guide views (icon, text block) that mark it. */
    public GuideBuilder setHighlight(View target, int iconId, int textLayoutId) {
        this.target = target;
        this.iconId = iconId;
        return this;
    }

    public GuideBuilder setOnDismissListener(OnGuideDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public void show() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        final FrameLayout root = new FrameLayout(activity);
        View guide = activity.getLayoutInflater().inflate(layoutRes, root, false);
        root.addView(guide);
        root.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(160, 0, 0, 0)));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.setOnDismissListener(d -> {
            if (dismissListener != null) dismissListener.onDismiss();
        });
        final View icon = guide.findViewById(iconId);
        if (target != null && icon != null) {
            root.post(() -> {
                int[] at = new int[2];
                target.getLocationOnScreen(at);
                icon.setX(at[0]);
                icon.setY(at[1]);
            });
        }
        dialog.show();
    }
}
