/*
 * A speed gauge built from a layout: a pointer image rotated by the animated speed, a dial image
 * chosen by app language, and a text label. setSpeed converts the input through LengthUtils, caps
 * the target at 260 and starts a pool thread. That thread posts message 6688 every 40 ms while the
 * current value differs from the target. The handler moves currentSpeed by one fortieth of the
 * starting gap, clamps at the target and refreshes pointer and text. After about 10 s without
 * movement the thread ends, and onEnd clears the flag so the next setSpeed starts a new thread.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import app.core.AppConfig;
import app.ui3.WeakOwnerHandler;

/**
 * 简单的速度刻度仪表
 * 主要封装了简单的速度变化的动画
 */
public class VSpeedDialView extends LinearLayout {
    private ImageView pointerImage, dialImage;
    private TextView descText;
    /**
     * speed is the converted value before the cap and is shown once the animation ends.
     * targetSpeed is capped at 260. currentSpeed is the animated value and is also the pointer
     * rotation in degrees.
     */
    private float speed = 0f, speedStep = 0f, targetSpeed = 0f, currentSpeed = 0f;
    private boolean animating = false;
    private Context context;
    /**
     * The language the dial image was last chosen for; the image is reloaded when AppConfig
     * reports a different one.
     */
    private int language = 0;
    
    public WeakOwnerHandler<VSpeedDialView> animHandler = new WeakOwnerHandler<VSpeedDialView>(this) {
        
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 6688){
                currentSpeed += speedStep;
                if(speedStep == 0){
                    currentSpeed = targetSpeed;
                }
                if(speedStep > 0 ? (currentSpeed > targetSpeed) : (currentSpeed < targetSpeed)){
                    currentSpeed = targetSpeed;
                }
                updateSpeedText();
            }
        }
    };
    
    public VSpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Unlike VSimpleDialView, this is not synchronized: the flag is checked and set by the caller
     * and cleared in onEnd.
     */
    private void startAnimation()
    {
        if(animating)
            return;
        
        animating = true;
        VThreadPool.start(new VRunnable("view_speed"){
            
            int limit = 10000;//10s
            int elapsed = 0;
            
            @Override
            protected void onEnd()
            {
                super.onEnd();
                animating = false;
            }
            
            @Override
            public void vrun() {
                // Each frame resets elapsed, so the loop ends only after 50 idle sleeps of 200 ms
                // in a row.
                while(elapsed < limit){
                    while(currentSpeed != targetSpeed){
                        animHandler.sendEmptyMessage(6688);
                        TimeUtils.sleep(40);
                        elapsed = 0;
                    }
                    elapsed += 200;
                    TimeUtils.sleep(200);
                }
            }
        });
    }

    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.widget_speed_dial_layout, this);
        pointerImage = (ImageView)findViewById(R.id.pointer_img);
        dialImage = (ImageView)findViewById(R.id.dial_img);
        descText = (TextView)findViewById(R.id.desc_text);
        updateSpeedText();
        if(language != AppConfig.getLanguage()){
            language = AppConfig.getLanguage();
            updateDialImage();
        }
    }
    
    private void updateSpeedText()
    {
        if(pointerImage != null){
            pointerImage.setRotation(currentSpeed);
            // While moving, the text shows the animated value; at the target it shows the value
            // before the cap. For example, with speed 300 the pointer stops at 260 but the text
            // uses 300 * 1000.
            int speedval = (int)((currentSpeed != targetSpeed ? currentSpeed : speed) * 1000);
            descText.setText(MapUtils.formatSpeed(speedval, true));
        }
    }

    private void updateDialImage(){
        // For any other language the dial image stays as it was.
        if(AppConfig.isDefaultLanguage())
            dialImage.setImageResource(R.drawable.widget_speed_dial);
        else if(AppConfig.isEnglish())
            dialImage.setImageResource(R.drawable.widget_speed_dial_english);
    }

    public void setSpeed(float speed) {
        speed = (float)LengthUtils.getKmOrMile(speed);
        this.speed = speed;
        this.targetSpeed = Math.min(speed, 260);
        // For example, going from 0 to 80 uses a step of 2 per message and arrives after 40
        // messages, about 1.6 s.
        this.speedStep = (targetSpeed - currentSpeed) / 40f;
        startAnimation();
        if(language != AppConfig.getLanguage()){
            updateDialImage();
        }
    }
    
}
