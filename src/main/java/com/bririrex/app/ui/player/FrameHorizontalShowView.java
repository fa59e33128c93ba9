/*
 * Builds the full-screen player overlay: it inflates a layout of dashboard dials, a track map with
 * a position marker, a GPS status icon, a dual-camera switch button and a sharing area, then keeps
 * them in step with device and GPS updates. Setters and listener callbacks store state (GPS
 * visibility and activity, the hidden and recording flags, track data, the media controller) and
 * call refresh. refresh posts START_REFRESH, so uiHandler works out the dial, button and overlay
 * visibility in one place. Speed and sensor updates are posted to uiHandler as runnables, and
 * device and track-service messages arrive in msgArrival through listeners registered in init.
 * release cancels pending handler work and removes those listeners.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.VCompassView;
import com.bririrex.app.ui.widget.VMarkerView;
import com.bririrex.app.ui.widget.VSpeedDialView;
import com.bririrex.app.ui.widget.VTrackView;
import com.bririrex.app.ui.widget.ddsport.view2.SportGsensorView;
import com.bririrex.app.ui.widget.dial.LandscapeAverageSpeedCircleView;
import com.bririrex.app.ui.widget.dial.LandscapeCompassDialView;
import com.bririrex.app.ui.widget.dial.LandscapeDriveSpeedDialView;
import com.bririrex.app.ui.widget.dial.LandscapeMaxSpeedCircleView;

import app.core.AppServices;
import app.device.Device;
import gps.GpsRmcInfo;
import gps.GpsTrack;
import gps.IntHolder;
import gps.SensorData;
import app.service.MsgListener;
import app.ui3.WeakOwnerHandler;
import app.welneria.ToastUtils;
import app.welneria.TouchUtils;

/**
 * 视频播放器UI，实现全屏方式下功能、仪表盘总功能集成
 * 
 */
public class FrameHorizontalShowView extends RelativeLayout implements OnClickListener, MsgListener {

    private Context context;
    private View topRightView;
    private VTrackView trackView;
    private VMarkerView markerView;

    private VCompassView compassView;
    private VSpeedDialView speedDialView;
    private LandscapeDriveSpeedDialView driveSpeedDialView;
    private LandscapeAverageSpeedCircleView averageSpeedCircleView;
    private LandscapeMaxSpeedCircleView maxSpeedCircleView;
    private LandscapeCompassDialView compassDialView;
    private SportGsensorView gsensorView;
    private LinearLayout averageMaxSpeedLayout;

    private ImageView mediaSwitchBtn;

    private LinearLayout vodTimeFlowLayout;
    private RelativeLayout vodArea;
    private TextView vodTimeView;
    private TextView vodNetworkFlowView;
    private ImageView stopShareBtn;
    private MediaControllerBase mediaControl;

    private boolean gpsInfoVisible = false; // 仪表盘是否可见
    /**
     * The device is taken once in init from the device manager and never re-read, so every share
     * and switch check uses that device, and each check allows for it being null.
     */
    private Device playerState;
    private GpsTrack locationData;
    /** 是否全屏标志 **/
    private boolean visibleFlag = true;
    /**
     * setHidden stores the opposite of its argument here, so true means shown; refresh hides the
     * whole view when this flag or visibleFlag is false.
     */
    private boolean hiddenFlag = true;
    /**
     * Becomes false when onGpsChanged gets a null status or value 0 or 3; refresh then hides the
     * landscape dials even if gpsInfoVisible is set.
     */
    private boolean gpsActiveFlag = true;
    private ImageView gpsStatusView;

    public FrameHorizontalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        playerState = AppServices.getInstance().deviceManager.getCurrentDevice();
        // Starts true only in landscape; onGpsChanged later replaces it with the recording flag.
        visibleFlag = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false;

        // The layout is inflated into this view, so every findViewById below searches its
        // children.
        RelativeLayout.inflate(this.context, R.layout.frame_horizontal_show_view_lay, this);

        topRightView = findViewById(R.id.top_right_view);
        trackView = (VTrackView) findViewById(R.id.track_view);
        markerView = (VMarkerView) findViewById(R.id.marker_view);
        // Links the marker to the track view so that updatePosition in onSpeedChanged places the
        // marker against the drawn track.
        markerView.setTrackView(trackView);
        compassView = (VCompassView) findViewById(R.id.bottom_left_view);
        speedDialView = (VSpeedDialView) findViewById(R.id.bottom_right_view);
        driveSpeedDialView = (LandscapeDriveSpeedDialView) findViewById(R.id.drive_speed_view);
        compassDialView = (LandscapeCompassDialView) findViewById(R.id.compass_dial_view);
        gsensorView = (SportGsensorView) findViewById(R.id.sensor_dial_view);
        averageSpeedCircleView = (LandscapeAverageSpeedCircleView) findViewById(R.id.average_speed_circle_view);
        maxSpeedCircleView = (LandscapeMaxSpeedCircleView) findViewById(R.id.average_max_speed_circle_view);
        averageMaxSpeedLayout = (LinearLayout) findViewById(R.id.average_max_sped_layout);
        gpsStatusView = (ImageView) findViewById(R.id.gps_status_iv);
        vodTimeFlowLayout = (LinearLayout) findViewById(R.id.vod_time_flow_show);
        vodArea = (RelativeLayout) findViewById(R.id.vod_area);
        vodTimeView = (TextView) findViewById(R.id.vod_time);
        vodNetworkFlowView = (TextView) findViewById(R.id.vod_networkflow);
        stopShareBtn = (ImageView) findViewById(R.id.stop_share_btn);
        stopShareBtn.setOnClickListener(this);
        // Needs vodArea, the time and flow text views and stopShareBtn, so it must come after
        // their lookups.
        updateShareVisibility();
        mediaSwitchBtn = (ImageView) findViewById(R.id.media_switch_btn);
        mediaSwitchBtn.setOnClickListener(this);
        // Sets only the icon; whether the button is visible is decided later in the START_REFRESH
        // handler.
        updateMediaSwitch();
        
        //监听共享与分辨率切换
        AppServices.getInstance().deviceManager.addListener(265220, this);
        // Each code is handled in msgArrival; release removes this view from both services.
        AppServices.getInstance().trackService.addListener(721156, this);
        AppServices.getInstance().deviceManager.addListener(1114114, this);
        AppServices.getInstance().deviceManager.addListener(1114115, this);
    }

    /**
     * Null or invalid samples are ignored, so the G-sensor dial keeps its last position.
     */
    private void updateSensor(SensorData data) {
        if (data != null && data.valid && gsensorView != null) {
            gsensorView.setProgress(data.x, data.y);
        }
    }

    /**
     * 更新视频动态信息
     */
    private void refresh() {
        // Only posts a message; each START_REFRESH recomputes all visibility from the current
        // flags, so several setter calls in a row end up in the same state.
        uiHandler.sendEmptyMessage(START_REFRESH);
    }

    /**
     * Speed and direction are applied independently; for example, a sample with hasSpeed but no
     * direction moves the speed dial and leaves the compass dial as it was.
     */
    private void updateSpeed(GpsRmcInfo info) {
        if (info == null || driveSpeedDialView==null) {
            return;
        }
        // 速度
        if (info.hasSpeed) {
            driveSpeedDialView.setSpeed(info.getFloorSpeed());
        }

        // 方向
        if (info.hasDirection) {
            compassDialView.setRotate(info.direction);
        }
    }

    private void updateShareVisibility() {
        // The sharing UI shows only for a cloud-capable device whose vod device is sharing; the
        // duration and flow text are filled in at the same moment.
        if (playerState!=null && playerState.isSupportCloud() && playerState.vodDevice.isSharing()) {
            vodArea.setVisibility(View.VISIBLE);
            vodTimeFlowLayout.setVisibility(View.VISIBLE);
            stopShareBtn.setVisibility(View.VISIBLE);
            updateShareDuration();
            updateShareFlow();
        } else {
            vodArea.setVisibility(View.GONE);
            vodTimeFlowLayout.setVisibility(View.GONE);
            stopShareBtn.setVisibility(View.GONE);
        }
    }

    private void updateAverageSpeed() {
        // Skipped while the average/max layout is hidden; the START_REFRESH handler calls this
        // after making the layout visible, so the circles catch up on that refresh.
        if (locationData != null && averageMaxSpeedLayout != null && averageMaxSpeedLayout.getVisibility() == View.VISIBLE) {
            averageSpeedCircleView.updateAverageSpeed(locationData);
            maxSpeedCircleView.updateSpeed(locationData);
        }
    }
    
    private void updateMediaSwitch() {
        if (playerState != null && playerState.isSupportSwitch()) {
            //双路摄像切换按钮
            mediaSwitchBtn.setImageResource(R.drawable.player_sel_media_switch);
        }else{
            mediaSwitchBtn.setImageResource(R.drawable.player_sel_media_not_switch);
        }
    }

    public WeakOwnerHandler<FrameHorizontalShowView> uiHandler = new WeakOwnerHandler<FrameHorizontalShowView>(this) {

        @Override
        public void handleMessage(Message msg) {
            // Both branches hide the top-right, compass and speed dial views; the landscape speed,
            // compass, average/max and G-sensor dials appear only when the dashboard is requested
            // and GPS is active.
            if (msg.what == START_REFRESH) {
                // Local means a media controller that is not live; with no controller set, isLocal
                // is false and the switch button stays hidden.
                boolean isLocal = mediaControl!=null && !mediaControl.isLive();
                
                if (gpsInfoVisible && gpsActiveFlag) {
                    topRightView.setVisibility(View.GONE);
                    compassView.setVisibility(View.GONE);
                    speedDialView.setVisibility(View.GONE);
                    driveSpeedDialView.setVisibility(View.VISIBLE);
                    compassDialView.setVisibility(View.VISIBLE);
                    averageMaxSpeedLayout.setVisibility(View.VISIBLE);
                    gsensorView.setVisibility(View.VISIBLE);
                } else {
                    topRightView.setVisibility(View.GONE);
                    compassView.setVisibility(View.GONE);
                    speedDialView.setVisibility(View.GONE);
                    driveSpeedDialView.setVisibility(View.GONE);
                    compassDialView.setVisibility(View.GONE);
                    averageMaxSpeedLayout.setVisibility(View.GONE);
                    gsensorView.setVisibility(View.GONE);
                }

                mediaSwitchBtn.setVisibility((isLocal && playerState != null && playerState.hasRelation()) ? View.VISIBLE : View.GONE);
                updateMediaSwitch();
                // Example: setHidden(true) stores hiddenFlag false, so the view goes GONE whatever
                // the recording state; both flags must be true for it to show.
                setVisibility((!visibleFlag || !hiddenFlag) ? View.GONE : View.VISIBLE);
                updateAverageSpeed();
                trackView.setTrack(locationData, true);
            }
        }
    };

    /** 刷新 **/
    private static final int START_REFRESH = 6688;

    public void release() {
        // Clears queued refreshes and posted runnables before detaching from the services
        // registered in init.
        uiHandler.cancelAll();

        AppServices.getInstance().deviceManager.removeListener(this);
        AppServices.getInstance().trackService.removeListener(this);
    }

    public void dispatchTouch(MotionEvent ev) {
        // Turns a touch handed in by the caller into a click when it lands inside the switch
        // button; a hidden button ignores it.
        if (mediaSwitchBtn != null && mediaSwitchBtn.getVisibility() == View.VISIBLE && TouchUtils.isTouchInside(mediaSwitchBtn, ev))
            mediaSwitchBtn.performClick();
    }

    public void onSpeedChanged(final GpsRmcInfo info) {
        // Runs on uiHandler; markerView receives the info even when it is null, while updateSpeed
        // and the sensor update skip null.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                markerView.updatePosition(info);
                updateSpeed(info);
                if (info != null)
                    updateSensor(info.sensorData);
            }
        });
    }

    /**
     * 如果gps状态发生改变,刷新gps状态图标
     */
    public void updateGpsStatus(IntHolder status) {
        // null, 0 and 3 hide the icon; 1 shows the disabled icon and 2 the normal one, while any
        // other value leaves the icon as it was.
        if (status == null || 0 == status.value || 3 == status.value) {
            gpsStatusView.setVisibility(View.GONE);
            return;
        }
        switch (status.value) {
        case 1:
            gpsStatusView.setVisibility(View.VISIBLE);
            gpsStatusView.setImageResource(R.drawable.gps_status_disable);
            break;
        case 2:
            gpsStatusView.setVisibility(VISIBLE);
            gpsStatusView.setImageResource(R.drawable.gps_status_nor);
            break;
        default:
        }
    }

    public void onGpsChanged(IntHolder status, boolean isRecording) {
        // Overwrites the orientation-based starting value, so from here on the view shows only
        // while recording.
        visibleFlag = isRecording;
        // Values 1 and 2 mark GPS active, and null, 0 and 3 mark it inactive; any other value
        // keeps the previous flag.
        if (status == null || 0 == status.value || 3 == status.value)
            gpsActiveFlag = false;
        else if (1 == status.value || 2 == status.value)
            gpsActiveFlag = true;
        refresh();
    }

    public void setLocationData(GpsTrack locationData) {
        // The refresh below passes this track to trackView.setTrack, including when it is null.
        this.locationData = locationData;
        if (this.locationData != null) {
            VLog.d("FrameHorizontalShowView", locationData.toString());
        }
        refresh();
    }

    /**
     * 是否隐藏
     * @param hiddenFlag true，隐藏；false，显示
     */
    public void setHidden(boolean hiddenFlag) {
        this.hiddenFlag = !hiddenFlag;
        refresh();
    }

    /* 时间-流量显示 */
    public void updateShareDuration() {
        String shareDurationStr;
        // Text is written only while sharing; otherwise the last shown duration stays on screen.
        if (playerState!=null && playerState.vodDevice.isSharing()) {
            shareDurationStr = playerState.vodDevice.shareInfo.getShareDurationStr();
            vodTimeView.setText(shareDurationStr);
        }
    }

    public void updateShareFlow() {
        String flowUsedStr;
        if (playerState!=null && playerState.vodDevice.isSharing()) {
            flowUsedStr = playerState.vodDevice.shareInfo.getFlowUsedStr();
            vodNetworkFlowView.setText(flowUsedStr);
        }
    }

    @Override
    public boolean msgArrival(int what, Object arg) {
        // Always returns false; codes 265220, 1114114 and 1114115 post their work to uiHandler,
        // while 721156 updates the sensor dial directly on the calling thread.
        switch (what) {
        case 265220:
            // Repeats only the switch-button part of the START_REFRESH handler, without touching
            // the dials or the overlay's own visibility.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean isLocal = mediaControl!=null && !mediaControl.isLive();

                    mediaSwitchBtn.setVisibility((isLocal && playerState != null && playerState.hasRelation()) ? View.VISIBLE : View.GONE);
                    updateMediaSwitch();
                }
            });
            return false;
        case 721156:
            // Track-service sensor data is used only during live playback; onSpeedChanged also
            // feeds the dial from each GPS sample.
            if (mediaControl!=null && mediaControl.isLive())
                //Live
                updateSensor((SensorData) arg);
            return false;
        case 1114114:
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateShareVisibility();
                }
            });
            break;
        case 1114115:
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateShareFlow();
                }
            });
            break;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the switch and stop-share buttons reach mediaControl: an unsupported switch shows a
        // toast, a stop-share press with no active share is dropped, and any other view returns.
        if (v.getId() == R.id.media_switch_btn) {
            if (playerState==null || !playerState.isSupportSwitch()) {//不支持
                ToastUtils.showLong(R.string.double_camera_not_support_switch);
                return;
            }
        }
        else if(v.getId()==R.id.stop_share_btn){
            if(playerState==null || !playerState.vodDevice.isSharing()){
                return;
            }
        }
        else {
            return;
        }

        // mediaControl comes from setMediaCtrl and must be set before a click gets this far.
        mediaControl.onPlayerClick(v, null);
    }

    public void setGpsInfoVisibility(boolean visible) {
        gpsInfoVisible = visible;
        refresh();
    }

    public void setMediaCtrl(MediaControllerBase mediaControl) {
        this.mediaControl = mediaControl;
        refresh();
    }

    public void setVodLayoutVisibility(boolean visible) {
        // Changes only the time/flow row; a later updateShareVisibility sets it again from the
        // sharing state.
        vodTimeFlowLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPlayTime(long playtimes) {
    }
}
