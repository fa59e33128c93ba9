/*
 * Portrait control bar with mic, share, snapshot and resolution buttons for a remote stream. The
 * constructor inflates the layout and then binds the buttons. All four buttons send their clicks
 * to the RemoteMediaController set through setVyRemoteMediaCtrller, which tells them apart by
 * view. refreshShareIcon queries the share state in the background and then picks the share icon
 * on the UI thread from the device's public and shared flags. setMicMute keeps a local mute flag
 * so the icon changes only on a real state change. setDevice must run before refreshShareIcon,
 * which reads the stored device.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cam.pelnoren_app.R;
import app.core.AppServices;
import app.device.Device;
import app.player3.RemoteMediaController;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * 竖直状态及信息显示
 */
public class RemoteFrameVerticalShowView extends RelativeLayout implements View.OnClickListener {
    private RemoteMediaController remoteMediaCtrl;
    private String TAG = "RemoteFrameVerticalShowView";
    // 静音标志
    private boolean isMute = false;
    private ImageView micBtn, shareBtn, snapshotBtn,devResBtn;
    private VodDevice device;//分享设备对象

    public RemoteFrameVerticalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating first lets initView find the buttons by id.
        LayoutInflater.from(context).inflate(R.layout.remote_frame_vertical_show_view_lay, this);
        initView(context);
    }

    private void initView(Context context) {
        micBtn = (ImageView) findViewById(R.id.menu_player_mic);
        shareBtn = (ImageView) findViewById(R.id.menu_share);
        snapshotBtn = (ImageView) findViewById(R.id.menu_snapshot);
        devResBtn = (ImageView) findViewById(R.id.menu_dev_res);
        micBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        snapshotBtn.setOnClickListener(this);
        devResBtn.setOnClickListener(this);

        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setVisibility(isLandscape ? GONE : VISIBLE);
    }

    /**
     * 刷新分享图标
     */
    public void refreshShareIcon() {
        // The query runs in doInBackground, off the UI thread; onPostExecute then sets the icon on
        // the UI thread.
        SystemUtils.asyncTaskExec(
                new AsyncTask<Object, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... params) {
                        // Counts as success only when queryShareState returns 0.
                        return AppServices.getInstance().vodManager.queryShareState(device) == 0;
                    }

                    @Override
                    protected void onPostExecute(Boolean isSucess) {
                        // Public takes precedence over shared; a device that is neither gets the
                        // normal icon.
                        if (device.isPublic) {
                            shareBtn.setImageResource(R.drawable.player_sel_share_stranger);
                        } else if (device.isShared) {
                            shareBtn.setImageResource(R.drawable.player_sel_share_friends);
                        } else {
                            shareBtn.setImageResource(R.drawable.player_sel_share_nor);
                        }
                    }
                });
    }

    /**
     * 更新麦克风状态
     */
    public void setMicMute(boolean isMicMute) {
        VLog.v(TAG,"isMute = "+isMute+", isMicMute = "+isMicMute);
        // Because isMute starts false, a first call with false leaves the icon as inflated; a call
        // with true swaps it to mic_off.
        if (isMute != isMicMute) {
            isMute = isMicMute;
            micBtn.setImageResource(isMute ? R.drawable.player_sel_mic_off
                    : R.drawable.player_sel_mic_on);
        }
    }

    /**
     * 是否显示状态显示区域
     */
    public void setShowVisible(boolean hide) {
        setVisibility(hide ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        VLog.d(TAG,"onClick");
        // remoteMediaCtrl must be set before any button is tapped, or this throws.
        remoteMediaCtrl.clickButton(v, null);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConf) {
        super.onConfigurationChanged(newConf);
        boolean isLandscape = newConf.orientation == Configuration.ORIENTATION_LANDSCAPE;
        setVisibility(isLandscape ? GONE : VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {

    }

    public void setVyRemoteMediaCtrller(RemoteMediaController controller) {
        this.remoteMediaCtrl = controller;
    }

    public void setDevice(Device device) {
        // Keeps only the vodDevice part; refreshShareIcon reads its flags.
        this.device = device.vodDevice;
    }
}
