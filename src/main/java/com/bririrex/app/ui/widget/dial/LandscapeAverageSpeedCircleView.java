/*
 * Displays an average speed as text with one decimal inside a circle whose image is updated by a
 * repeating timer while the view is attached. Speed values are divided by 1000 and converted with
 * LengthUtils.getKmOrMile before formatting, whether they come from a GpsTrack or a plain double.
 * setMaxWScale resizes the root and the text by a factor relative to the last scale it applied.
 */
package com.bririrex.app.ui.widget.dial;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import gps.GpsTrack;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VTimer;
import app.ui3.WeakOwnerHandler;

import java.util.TimerTask;

public class LandscapeAverageSpeedCircleView extends LinearLayout {
    private View rootView;
    private ImageView rotateView;
    private TextView speedText;

    private VTimer rotateTimer;
    /**
     * Scale last passed to setMaxWScale, starting at 1, so each call scales sizes by only the
     * change since then.
     */
    private float appliedScale = 1f;
    /**
     * Message 0 comes from the rotate timer and is handled on the handler's thread, where the
     * image view is changed.
     */
    WeakOwnerHandler<LandscapeAverageSpeedCircleView> handler = new WeakOwnerHandler<LandscapeAverageSpeedCircleView>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    rotateView.setRotation(10);
                    break;
            }
        }
    };

    public LandscapeAverageSpeedCircleView(Context context) {
        super(context);
        initView(context);
    }

    public LandscapeAverageSpeedCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LandscapeAverageSpeedCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void startRotateTimer(){
        // Cancelling first keeps a single timer even if the view is attached more than once.
        cancelRotateTimer();

        rotateTimer = new VTimer("speed_circle_rotate");
        // Fires immediately and then every 200 ms until cancelled in onDetachedFromWindow.
        rotateTimer.schedule(new TimerTask() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 0, 200);
    }

    private void initView(Context context){
        View.inflate(context, R.layout.widget_average_speed_cricle_view, this);
        rootView = findViewById(R.id.root);
        speedText = (TextView)findViewById(R.id.tv_max_speed);
        rotateView = (ImageView)findViewById(R.id.iv_circle_rotate);
    }

    private void cancelRotateTimer() {
        if (rotateTimer != null) {
            rotateTimer.cancel();
            rotateTimer.purge();
            rotateTimer = null;
        }
    }

    public void updateAverageSpeed(GpsTrack gpsTrack) {
        // A null track leaves the current text unchanged.
        if (gpsTrack == null) return;
        // Example: an avgSpeed of 12500 becomes 12.5 before getKmOrMile converts it, and the
        // result is shown with one decimal.
        speedText.setText(StringUtils.getOnePointNum(LengthUtils.getKmOrMile(gpsTrack.avgSpeed / 1000)));
    }

    // Started in onAttachedToWindow and stopped in onDetachedFromWindow.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRotateTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelRotateTimer();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAverageSpedTv(double averageSped) {
        // Same division by 1000 and formatting as updateAverageSpeed, but it takes the raw value
        // directly and has no null check.
        speedText.setText(StringUtils.getOnePointNum(LengthUtils.getKmOrMile(averageSped / 1000.0)));
    }

    /**
     * Sizes are scaled by the change since the previous call, and each int result truncates: a
     * 15 px margin at 1.5 becomes 22. The root must sit in a LinearLayout and the text in a
     * RelativeLayout, or the casts throw.
     */
    public void setMaxWScale(float maxWScale) {
        // Example: with 1 applied, a call with 1.5 scales by 1.5; a later call with 2 scales by
        // 2/1.5, about 1.33, so sizes end near twice the layout values apart from truncation.
        float scale = maxWScale / appliedScale;
        appliedScale = maxWScale;
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        param.leftMargin *= scale;
        param.rightMargin *= scale;
        param.topMargin *= scale;
        param.bottomMargin *= scale;
        param.width *= scale;
        param.height *= scale;
        // Setting the params again makes the layout pick up the changed sizes.
        rootView.setLayoutParams(param);
        // getTextSize returns pixels, so the new size is set in pixels to keep the units matched.
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, speedText.getTextSize() * scale);
        RelativeLayout.LayoutParams subParam = (RelativeLayout.LayoutParams) speedText.getLayoutParams();
        subParam.leftMargin *= scale;
        subParam.rightMargin *= scale;
        subParam.topMargin *= scale;
        subParam.bottomMargin *= scale;
        speedText.setLayoutParams(subParam);
    }
}
