/*
 * Compass widget that turns a dial image toward a heading and shows a direction name with the
 * rounded degrees. setDirection stores the target and a step of one fortieth of the remaining
 * angle, then starts a single background worker. While the current angle differs from the target,
 * the worker posts a message every 40 ms. The handler adds the step on the main thread, clamps at
 * the target and refreshes the view. The worker ends after about 10 s idle, and onEnd restarts it
 * if the target moved again.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import app.ui3.WeakOwnerHandler;

/**
 * 指南针
 *
 */
public class VCompassView extends LinearLayout {
    private volatile float targetDirection = 0;   // 需要指向的目标角度
    private volatile float currentDegree = 0;    // 当前的角度
    private volatile float rotationStep;         // 每次转动的角度，转树木除以40
    private volatile boolean animating = false;        // 是否已经初始化线程

    private Context context;
    private ImageView dialImage;
    private TextView descText;
    private String[] directionDescs;

    public VCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 启动切换子线程
     */
    private synchronized void startAnimation() {
        // The flag keeps at most one worker running; later setDirection calls only update the
        // target and step that the running worker reads.
        if (animating) {
            return;
        }
        animating = true;
        VThreadPool.start(new VRunnable("view_degress") {
            int maxCount = 1000 * 10;  //最长等10S
            int count = 0;

            @Override
            protected void onEnd() {
                super.onEnd();

                //重置标识
                synchronized (VCompassView.this) {
                    animating = false;
                }
                // Covers a target set after the loop ended but before the flag was cleared, when
                // startAnimation would have returned early.
                if (currentDegree != targetDirection) {
                    startAnimation();
                }
            }

            @Override
            public void vrun() {
                while (count < maxCount) {
                    // Each pass posts one step; with a 40 ms pause, 40 steps take about 1.6 s.
                    while (currentDegree != targetDirection) {
                        handler.sendEmptyMessage(6688);
                        TimeUtils.sleep(40);

                        //计数状态，直到超时
                        count = 0;
                    }
                    // Adding 200 per 200 ms pause reaches 10000 after 50 idle pauses, about 10 s.
                    count += 200;
                    TimeUtils.sleep(200);
                }
            }
        });
    }

    private void initView(Context context) {
        this.context = context;
        LinearLayout.inflate(context, R.layout.widget_compass_layout, this);
        ImageView pointerImage = (ImageView) findViewById(R.id.pointer_img);
        dialImage = (ImageView) findViewById(R.id.dial_img);
        descText = (TextView) findViewById(R.id.desc_text);
        directionDescs = this.context.getResources().getStringArray(R.array.compass_direction_desc);
        updateView();
    }

    private void updateView() {
        if (dialImage != null) {
            // The dial turns opposite to the heading.
            dialImage.setRotation(-currentDegree);
            // Rounded, then taken modulo 360, so 360.2 becomes 0 and 135.4 becomes 135.
            int ceilCurrentDegree = Math.round(currentDegree);
            ceilCurrentDegree = ceilCurrentDegree % 360;
            // Even indexes are the exact 0, 90, 180 and 270 headings, and odd indexes are the
            // sectors between them, so 135 gives 3. directionDescs needs at least eight entries.
            int descIndex = 0;
            if (0 == ceilCurrentDegree) {
                descIndex = 0;
            } else if (ceilCurrentDegree < 90) {
                descIndex = 1;
            } else if (ceilCurrentDegree == 90) {
                descIndex = 2;
            } else if (ceilCurrentDegree < 180) {
                descIndex = 3;
            } else if (ceilCurrentDegree == 180) {
                descIndex = 4;
            } else if (ceilCurrentDegree < 270) {
                descIndex = 5;
            } else if (ceilCurrentDegree == 270) {
                descIndex = 6;
            } else if (ceilCurrentDegree < 360) {
                descIndex = 7;
            }

            descText.setText(directionDescs[descIndex] + ceilCurrentDegree + "°");
        }
    }

    /**
     * 设置切换目标值
     */
    public void setDirection(float dir) {
        targetDirection = dir;
        //此处使用状态过度，避免闪太快
        rotationStep = (targetDirection - currentDegree) / 40.0f;
        startAnimation();
    }

	/**
	 * Field initializers run before the constructor body, so the handler exists before initView or
	 * any setDirection call.
	 */
	public WeakOwnerHandler<VCompassView> handler = new WeakOwnerHandler<VCompassView>(this){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 6688){
				currentDegree += rotationStep;
				//初始化修复
				if(0 == rotationStep){
					currentDegree = targetDirection;
				}
				//临界值修复
				if((rotationStep > 0.0f) && (currentDegree > targetDirection)){
					currentDegree = targetDirection;
				} else if((rotationStep < 0.0f) && (currentDegree < targetDirection)){
					currentDegree = targetDirection;
				}
				updateView();
			}
    	}
    };

}
