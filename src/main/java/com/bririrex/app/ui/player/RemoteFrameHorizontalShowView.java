/*
 * Remote-stream overlay showing elapsed share time, data flow used, and a stop-share button. The
 * constructor inflates the layout and wires the button, and clicks are forwarded to the
 * RemoteMediaController given through setVyRemoteMediaCtrller. A VTimer ticks every second,
 * posting the time text to the application's global UI handler; startTimer and stopTimer manage
 * that timer. setDevice must run before updateFlow or the first tick, since both read
 * device.shareInfo.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import app.device.Device;
import app.player3.RemoteMediaController;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;

import java.util.TimerTask;

/**
 * 水平状态及信息显示
 */
public class RemoteFrameHorizontalShowView extends RelativeLayout implements View.OnClickListener {
    private RemoteMediaController remoteMediaCtrl;
    private String TAG = "RemoteFrameHorizontalShowView";
    private VodDevice device;//分享设备对象
    private TextView vodTimeText,vodFlowText;
    private ImageView stopShareBtn;//停止分享
    private boolean isLandscape = true;
    /**
     * Null whenever no timer is running.
     */
    private VTimer shareTimer;

    public RemoteFrameHorizontalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.remote_frame_horizontal_show_view, this);
        stopShareBtn = (ImageView) findViewById(R.id.stop_share_btn);
        ImageView gpsStatusView = (ImageView)findViewById(R.id.gps_status_iv);
        vodTimeText = (TextView) findViewById(R.id.vod_time);
        vodFlowText = (TextView) findViewById(R.id.vod_networkflow);
        stopShareBtn.setOnClickListener(this);

        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        VLog.d(TAG,"init isLandscape"+isLandscape);
        setVisibility(isLandscape ? VISIBLE : GONE);
    }

    /**
     * 更新实时流量
     */
    public void updateFlow() {
        vodFlowText.setText(device.shareInfo.getFlowUsedStr());
    }

    /**
     * 设置显示区域是否可见
     */
    public void setShowVisible(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
    }

    /**开始计时器*/
    public void startTimer() {
        // Stopping first keeps at most one timer, and a restart begins the count display again.
        stopTimer();
        shareTimer = new VTimer("share_time_counter");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's thread, so the text change is posted to the UI
                // handler.
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        vodTimeText.setText(device.shareInfo.getLocalScanTimeDura());
                    }
                });
            }
        };
        // No initial delay, then one tick every 1000 ms.
        shareTimer.schedule(task, 0, 1000);
    }

    /**停止定时器*/
    public void stopTimer() {
        if(null != shareTimer) {
            shareTimer.cancel();
            // Nulling after cancel makes a second stopTimer call a no-op.
            shareTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        // remoteMediaCtrl must be set before the first click, or this throws.
        remoteMediaCtrl.clickButton(v, null);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConf) {
        VLog.d(TAG,"onConfigurationChanged newConfig.orientation:"+newConf.orientation);
        super.onConfigurationChanged(newConf);
        isLandscape = newConf.orientation == Configuration.ORIENTATION_LANDSCAPE;
        setVisibility(isLandscape ? VISIBLE : GONE);
    }

    public void setVyRemoteMediaCtrller(RemoteMediaController controller) {
        this.remoteMediaCtrl = controller;
    }

    public void setDevice(Device device) {
        // Keeps only the vodDevice of the given device.
        this.device = device.vodDevice;
    }

    @Override
    public void setVisibility(int visibility) {

    }
}
