/*
 * Speedometer widget that turns a pointer image to the current speed and shows the speed as text,
 * plus travel totals and, in one product layout, coordinates. setDriveSpeed converts the speed and
 * caps the pointer target at 260. It then either jumps straight to the target or starts a
 * background worker that posts a message every 10 ms while the pointer lags. The handler advances
 * currentSpeed by one tenth of the starting gap, clamps at the target and refreshes the view. The
 * worker ends after about 10 s idle, and the dial artwork is swapped by language when the product
 * type value changes.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.MapUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.ui.util.UnitConverter;

import app.core.AppConfig;
import gps.GpsRmcInfo;
import app.ui3.WeakOwnerHandler;

/**
 * 设定指定的速度来指向
 */
public class VDriveDialView extends LinearLayout {
    private float displaySpeed = 0; //当前显示速度
    private float targetSpeed = 0; // 需要指向的目标速度
    private float currentSpeed = 0; // 当前指向的速度
    private float speedStep = 0; // 速度每次转动的步长，一般是十分之一的步长
    private boolean animating = false; // 是否正在切换动画

    private Context context;
    private ImageView pointerImage;
    private ImageView dialImage;
    private TextView speedText;

    /**
     * Starts at 0, so the dial image is chosen on the first setDriveSpeed call whenever the
     * product type value is not 0.
     */
    private int cachedProductType = 0;

    // 特殊显示定制版
    public TextView latitudeText;
    public TextView longitudeText;
    public TextView totalRunText;
    public TextView totalOdographText;
    public TextView totalRunUnitText;

    public VDriveDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 启动切换速度线程
     */
    private synchronized void startAnimation() {
        // Keeps at most one worker; calls made while one runs only change the target and step.
        if (animating) {
            return;
        }
        animating = true;
        VThreadPool.start(new VRunnable("view_drive") {
        	int maxCount = 1000*10;  //最长等10S
        	int count = 0;
            @Override
            protected void onEnd() {
                super.onEnd();
                //重置标识符
                synchronized (VDriveDialView.this) {
                    animating = false;
                    // Restarting here, still inside the lock, works because the monitor is
                    // reentrant, and it picks up a target set after the loop ended.
                    if (currentSpeed != targetSpeed) {
                        startAnimation();
                    }
                }
            }

            @Override
            public void vrun() {
                while (count < maxCount) {
                    while (currentSpeed != targetSpeed) {
                        handler.sendEmptyMessage(6688);
                        // Ten steps at 10 ms each, so a change reaches the pointer in about 100
                        // ms.
                        TimeUtils.sleep(10);
                        
                      //计数状态，直到超时
                        count = 0;
                    }
                    // count is reset on every step, so 10000 is reached only after 50 consecutive
                    // idle 200 ms pauses, about 10 s.
                    count += 200;
                    TimeUtils.sleep(200);
                }
            }
        });
    }

    private void initView(Context context) {
        this.context = context;
        if (AppConfig.productType == AppConfig.ProductType.Custom_roadeyes) {
            LinearLayout.inflate(context, R.layout.widget_drive_dial_layout_re, this);
            latitudeText = (TextView) findViewById(R.id.latitude_text);
            longitudeText = (TextView) findViewById(R.id.longitude_text);
            totalRunUnitText = (TextView) findViewById(R.id.total_run_time_unit_text);
        } else {
            LinearLayout.inflate(context, R.layout.widget_drive_dial_layout, this);
        }

        pointerImage = (ImageView) findViewById(R.id.pointer_img);
        dialImage = (ImageView) findViewById(R.id.dial_img);
        speedText = (TextView) findViewById(R.id.speed_text);

        // Both layouts must provide these two views; setDriveTotalInfo writes them without null
        // checks.
        totalRunText = (TextView) findViewById(R.id.total_run_text);
        totalOdographText = (TextView) findViewById(R.id.total_odograph_text);
        updateView();
    }

    /**更新界面.*/
    private void updateView() {
        if (pointerImage != null) {
            // The pointer angle in degrees equals the speed value, so the 260 cap also caps the
            // rotation.
            pointerImage.setRotation(currentSpeed);
            float showSpeed = displaySpeed;
            // During the sweep the text follows the pointer. Once the pointer arrives, the text
            // shows displaySpeed, which is not capped: for 300 the pointer stops at 260 but the
            // text reads 300.
            if (currentSpeed != targetSpeed) {
                showSpeed = currentSpeed;
            }
            // The speed is scaled by 1000 and truncated to an int before formatting.
            speedText.setText(MapUtils.formatSpeed((int) (showSpeed * 1000), true));
        }
    }

    /**设置切换目标值. 此处使用状态过度，避免闪太快.*/
    public void setDriveSpeed(float speed, boolean isAnim) {
        displaySpeed = (float) UnitConverter.convertDistance(speed);
        targetSpeed = Math.min(displaySpeed, 260.0f);
        // Fixed at one tenth of the gap when the target is set, so going from 40 to 60 gives a
        // step of 2.
        speedStep = (targetSpeed - currentSpeed) / 10.0f;
        // Without animation the pointer jumps and no worker starts; a worker already running sees
        // equal values and idles.
        if(isAnim){
        	startAnimation();
        }else{
        	currentSpeed = targetSpeed;
        	updateView();
        }
        if (cachedProductType != AppConfig.getProductTypeValue()) {
            cachedProductType = AppConfig.getProductTypeValue();
            updateDialImage();
        }
    }

    private void updateDialImage() {
        // Any other language keeps whatever dial image is already set.
        if (AppConfig.isChineseLanguage()) {
            dialImage.setImageResource(R.drawable.widget_drive_dial);
        } else if (AppConfig.isEnglishLanguage()) {
            dialImage.setImageResource(R.drawable.widget_drive_dial_english);
        }
    }

    public void setDriveLocation(String location) {
        if (StringUtils.isEmpty(location)) {
            return;
        }

        // Coordinates are shown only when the custom layout supplied latitudeText, and only for a
        // location that parses as valid.
        if (null != latitudeText) {
            GpsRmcInfo previewCoord = new GpsRmcInfo(location);
            if (previewCoord.valid) {
                latitudeText.setText(previewCoord.latDisplay);
                longitudeText.setText(previewCoord.lonDisplay);
            }
        }
    }

    public void setDriveTotalInfo(long totalTime, long totalDistance) {
        // A null unit label means the standard layout, which formats the time times 1000 as one
        // string and appends the distance unit. The custom layout shows the first two parts of
        // formatDuration as value and unit, and shows the distance without a unit.
        if (null == totalRunUnitText) {
            totalRunText.setText(TimeUtils.formatDurationTime(totalTime * 1000));
            totalOdographText.setText(MapUtils.formatMileage(totalDistance) + " " + getContext().getResources().getString(UnitConverter.distanceUnit()));
        } else {
            String[] timeParts = TimeUtils.formatDuration(totalTime);
            totalRunText.setText(timeParts[0]);
            totalRunUnitText.setText(timeParts[1]);
            totalOdographText.setText(MapUtils.formatMileage(totalDistance));
        }
    }

	public WeakOwnerHandler<VDriveDialView> handler = new WeakOwnerHandler<VDriveDialView>(this){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 6688){
				currentSpeed += speedStep;
				//初始化修复
				if(0 == speedStep){
					currentSpeed = targetSpeed;
				}
				//临界值修复
				if((speedStep > 0.0f) && (currentSpeed > targetSpeed)){
					currentSpeed = targetSpeed;
				} else if((speedStep < 0.0f) && (currentSpeed < targetSpeed)){
					currentSpeed = targetSpeed;
				}
				updateView();
			}
    	}
    };
}
