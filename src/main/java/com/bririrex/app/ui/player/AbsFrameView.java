/*
 * RelativeLayout container that inflates a layout into itself and resizes its content layout
 * between five display modes. Mode changes go through setContentMode. It updates the pull bar,
 * then calls onBeforeModeChange, applyLayoutForMode and onAfterModeChange in that order.
 * applyLayoutForMode records the new mode only at its end. Clicking the pull bar toggles between
 * hide and small_right_top, and the small size is computed once at construction from the screen
 * metrics.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cam.pelnoren_app.R;

import app.ui3.WeakOwnerHandler;
import app.welneria.ScreenUtils;

/**
 * 框架容器view.
 */

public abstract class AbsFrameView<T extends View> extends RelativeLayout implements
    View.OnTouchListener {
    public static enum ContentMode {
        hide, small_right_top, full, half_top, half_bottom
    }

    protected Context context;
    protected RelativeLayout contentLayout;
    /**
     * Size of the small window, set in initViews from the screen's longer and shorter sides.
     */
    int smallWidth, smallHeight;
    private ImageView pullBar;
    private View centerVerticalLine;
    private T contentView;
    /**
     * Starts as full; only applyLayoutForMode changes it.
     */
    private ContentMode contentMode = ContentMode.full;
    public WeakOwnerHandler<AbsFrameView<T>> callbacks = new WeakOwnerHandler<AbsFrameView<T>>(
        this) {
    };

    public AbsFrameView(Context context, AttributeSet attrs, int defStyle, int layoutId) {
        super(context, attrs, defStyle);
        initViews(context, layoutId);
    }

    public AbsFrameView(Context context, AttributeSet attrs, int layoutId) {
        super(context, attrs);
        initViews(context, layoutId);
    }

    public AbsFrameView(Context context, int layoutId) {
        super(context);
        initViews(context, layoutId);
    }

    private void initViews(Context context, int layoutId){
        // A layoutId of -1 falls back to frame_map_view_lay.
        View.inflate(context, layoutId == -1 ? R.layout.frame_map_view_lay : layoutId, this);
        this.context = context;
        context.getResources();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float smallScale = 0.35f;
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        // Width comes from the longer side and height from the shorter, so orientation makes no
        // difference. Both 1080x1920 and 1920x1080 give smallWidth 672 (1920 * 0.35) and
        // smallHeight 432 (1080 * 0.4).
        if (screenHeight > screenWidth) {
            smallWidth = (int) (screenHeight * smallScale);
            smallHeight = (int) (screenWidth * 0.4f);
        } else {
            smallWidth = (int) (screenWidth * smallScale);
            smallHeight = (int) (screenHeight * 0.4f);
        }
        contentLayout = (RelativeLayout) findViewById(R.id.content_lay);
        contentView = (T) findViewById(R.id.content_view);
        pullBar = (ImageView) findViewById(R.id.pull_bar);
        View centerHorizontalLine = findViewById(R.id.center_horizontal_line);
        centerVerticalLine = findViewById(R.id.center_vertical_line);

        // The pull bar only toggles between hide and small_right_top; in other modes a click does
        // nothing.
        pullBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentMode == ContentMode.hide) {
                    setContentMode(ContentMode.small_right_top);
                } else if (contentMode == ContentMode.small_right_top) {
                    setContentMode(ContentMode.hide);
                }
            }
        });
    }

    /**
     * 刷新布局大小
     */
    private void applyLayoutForMode(ContentMode mode) {
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) contentLayout.getLayoutParams();
        // The top margin goes back to 0 so only hide and small_right_top get the 50 px offset.
        layoutParams.topMargin = 0;
        layoutParams.addRule(ABOVE, -1);
        layoutParams.addRule(BELOW, -1);
        // Clears any earlier animation before a new one may be set below.
        contentLayout.clearAnimation();
        Animation anim = null;
        if (mode == ContentMode.hide) {
            layoutParams.topMargin = 50;
            layoutParams.width = pullBar.getWidth();
            layoutParams.height = smallHeight;
        } else if (mode == ContentMode.small_right_top) {
            layoutParams.topMargin = 50;
            layoutParams.width = smallWidth + pullBar.getWidth();
            layoutParams.height = smallHeight;
            // The animation depends on the old mode still held in contentMode. It fades only for
            // full to small_right_top and scales only for small_right_top to full; other changes
            // resize without animation.
            if (contentMode == ContentMode.full) {
                anim = AnimationUtils.loadAnimation(context, R.anim.player_alpha_fade_out);
            }
        } else if (mode == ContentMode.full){
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            if (contentMode == ContentMode.small_right_top) {
                anim = AnimationUtils.loadAnimation(context, R.anim.player_scale_full);
            }
        }

        // half_top takes the shorter screen side as width and a 16:9 height plus 20 dp. A 1080 px
        // side gives 1080 * 9 / 16 = 607 px plus 20 dp.
        if (mode == ContentMode.half_top){
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            int width = screenWidth > screenHeight ? screenHeight : screenWidth;
            layoutParams.width = width;
            layoutParams.height = (width * 9 / 16 + ScreenUtils.dpToPx(context, 20));
        }
        if (mode == ContentMode.half_bottom){
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            // Fills the space below centerVerticalLine.
            layoutParams.addRule(BELOW, centerVerticalLine.getId());
        }

        if (anim != null) {
            contentLayout.setAnimation(anim);
        }
        contentLayout.setLayoutParams(layoutParams);
        // Set last because the animation choice above compares against the previous mode.
        contentMode = mode;
    }

    public void dispatchStart() {
        this.callbacks.cancelAll();
    }

    public abstract void onBeforeModeChange();

    public abstract void onAfterModeChange();

    public ContentMode getContentMode() {
        return contentMode;
    }

    public T getContentView(){
        return contentView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (MotionEvent.ACTION_DOWN == event.getAction()
            || MotionEvent.ACTION_MOVE == event.getAction()) {
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
        }
        return false;
    }

    /**
     * 修改mode
     */
    public void setContentMode(ContentMode mode) {
        // Null or the current mode is ignored, so the hooks run only on a real change.
        if (contentMode == mode || mode == null) {
            return;
        }
        if (mode == ContentMode.hide) {
            pullBar.setVisibility(VISIBLE);
            pullBar.setImageResource(R.drawable.pull_point_left);
        } else if (mode == ContentMode.small_right_top) {
            pullBar.setVisibility(VISIBLE);
            pullBar.setImageResource(R.drawable.pull_point_right);
        } else {
            pullBar.setVisibility(GONE);
        }
        // onBeforeModeChange still sees the old mode through getContentMode; onAfterModeChange
        // sees the new one.
        onBeforeModeChange();
        applyLayoutForMode(mode);
        onAfterModeChange();
    }
}
