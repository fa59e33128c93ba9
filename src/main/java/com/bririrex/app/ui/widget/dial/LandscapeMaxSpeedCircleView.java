/*
 * Shows a peak speed inside a circular layout with a rotating image; every constructor inflates
 * that layout through initViews. Callers set the value from a GpsTrack's peakSpeed or from a raw
 * number, and both paths divide by 1000, convert through LengthUtils.getKmOrMile and format
 * through StringUtils.getOnePointNum. setMaxWScale resizes the root and the text relative to the
 * last factor it stored in appliedScale. Detaching from the window releases any timer held in
 * timer.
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
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VTimer;

import app.ui3.WeakOwnerHandler;

import gps.GpsTrack;

public class LandscapeMaxSpeedCircleView  extends LinearLayout {
    private TextView maxSpeedText;
    private ImageView rotateImage;
    private VTimer timer;
    private View rootView;
    /**
     * Last factor given to setMaxWScale; starting at 1 makes the first call's ratio equal its
     * argument.
     */
    private float appliedScale = 1f;

    {
        // Each instance builds an anonymous handler whose only handled message, what 0, turns the
        // rotating image to 30 degrees; other codes are ignored.
        new  WeakOwnerHandler<LandscapeMaxSpeedCircleView>(this) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        rotateImage.setRotation(30);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public LandscapeMaxSpeedCircleView(Context context) {
        super(context);
        initViews(context);
    }

    public LandscapeMaxSpeedCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LandscapeMaxSpeedCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Clearing the field after cancel and purge makes repeated calls do nothing.
     */
    private void releaseTimer(){
        if (timer != null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }


    private void initViews(Context context){
        // The layout must be attached to this view before the findViewById lookups below can find
        // its children.
        View.inflate(context, R.layout.widget_max_speed_cricle_view, this);
        rootView = findViewById(R.id.root);
        maxSpeedText = findViewById(R.id.tv_max_speed);
        rotateImage = findViewById(R.id.iv_circle_rotate);
    }

    public void updateSpeed(GpsTrack track){
        // A null track leaves the current text unchanged.
        if (track != null) {
            maxSpeedText.setText(StringUtils.getOnePointNum(LengthUtils.getKmOrMile(track.peakSpeed/1000)));
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseTimer();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets the measured size again, so the size LinearLayout computes is the
        // one that remains.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
    public void setMaxSpedTv(double speed){
        // For example, 12345 becomes 12.345 before getKmOrMile converts it.
        maxSpeedText.setText(StringUtils.getOnePointNum(LengthUtils.getKmOrMile(speed/1000)));
    }
    /**
     * Scales the current margins, size and text size by the change since the previous call, so
     * 1.5 twice gives 1.5 times the size. Each int cast truncates, so a 15px margin at 1.5 becomes
     * 22, not 23.
     */
    public void setMaxWScale(float maxWScale){
        // Dividing by the previous factor keeps scaling relative; a zero argument makes the next
        // ratio infinite or NaN.
        float scale = maxWScale / appliedScale;
        appliedScale = maxWScale;
        LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) rootView.getLayoutParams();
        lp.leftMargin =  (int)(lp.leftMargin*scale);
        lp.rightMargin =  (int)(lp.rightMargin*scale);
        lp.topMargin =  (int)(lp.topMargin*scale);
        lp.bottomMargin =  (int)(lp.bottomMargin*scale);
        lp.width =  (int)(lp.width*scale);
        lp.height =  (int)(lp.height*scale);
        rootView.setLayoutParams(lp);
        // getTextSize returns pixels, so setting the size in pixel units avoids a second density
        // conversion.
        maxSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX ,maxSpeedText.getTextSize()*scale);
        RelativeLayout.LayoutParams lp1 =(RelativeLayout.LayoutParams) maxSpeedText.getLayoutParams();
        lp1.leftMargin =  (int)(lp1.leftMargin*scale);
        lp1.rightMargin =  (int)(lp1.rightMargin*scale);
        lp1.topMargin =  (int)(lp1.topMargin*scale);
        lp1.bottomMargin =  (int)(lp1.bottomMargin*scale);
        maxSpeedText.setLayoutParams(lp1);
    }

}
