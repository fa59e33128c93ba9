/*
 * Plays a remote device's live video stream and manages the session around it: finding the device,
 * fetching a play URL, limiting viewing time, and handling errors and retries. onCreate loads the
 * device from the intent extras, binds the views and registers this activity with several
 * services. onResume runs startVideoPlayback; with no URL yet, checkDeviceStatus calls
 * setLiveState and then QueryPlayUrlTask, whose result reaches resumePlayback. A handler loop adds
 * 5 s to VodService.retryLimit while a frame is playing, and closes the screen at the limit. After
 * each prepare, a keep-or-leave dialog is armed with a 5-second countdown. Player errors and the
 * retry button lead back through checkNetworkAndPreview and the same status check.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.RemoteFrameHorizontalShowView;
import com.bririrex.app.ui.player.RemoteFrameVerticalShowView;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutForListView;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import adapter.ListAdapter2;
import app.callback.ResultCallback;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import dialog.DialogFactory;
import dialog.InfoDialog;
import dialog.LoadingDialog;
import dialog.WaitingCancelDialog;
import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;
import listeners.DownloadListener;
import errors.CodeException;
import app.ui3.WeakOwnerHandler;
import app.device2.DeviceManager2;
import app.player3.RemoteMediaController;
import prefs.Prefs;
import app.download.callback.ResultListener;
import task.SafeAsyncTask;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.TimerTask;

public class RemoteLiveQiniuPlayerActivity extends AbsActionbarActivity implements View.OnClickListener {

    private static final String TAG = "RemoteLiveQiniuPlayerActivity";

    /**
     * Static so that the static QueryPlayUrlTask can read devUuid; each onCreate overwrites it
     * through loadDevice.
     */
    private static Device device;
    /**
     * Static for the same reason as device: QueryPlayUrlTask reads startResult, mqttClient and
     * getPlayUrl through it. Assigned only after a device with a vodDevice is found.
     */
    private static VodService vodService;
    private SimpleDownProgress downProgress;
    private TextView vodTimeText, thisTimeTrafficText;
    private TextView networkFlowText;
    private ImageView centerLine;
    private RemoteFrameHorizontalShowView horizontalShowView;
    private ImageView mediaSwitchButton;
    /**
     * Gives the first retryable player error one automatic replay after 2 s. It is cleared on that
     * first error and on the first rendered frame, so later errors show the retry layout instead.
     */
    private boolean firstRetry = true;
    private boolean isLandscape = false;
    protected boolean finishing = false;
    private LinearLayout osdLayout;
    private DisplayMetrics screenMetrics;
    private RelativeLayout playerLayout;
    private VTimer shareTimer;
    private RelativeLayout switchButtonLayout;
    private ImageView fullScreenButton;
    private VodDevice vodDevice;
    private TextView waitText;
    private String bufferingText;
    private View coverView;
    private RemoteMediaController mediaController;
    private ImageView micButton;
    private WaitingCancelDialog linkDialog;
    private VNetworkImageView captureImage;
    private ImageView downCover;
    private RemoteFrameVerticalShowView verticalShowView;
    private TextView watcherCountText;
    private LinearLayoutForListView watcherList;
    private View loadingView;
    private RelativeLayout retryLayout;
    private ImageView locationModeButton;

    private PLMediaPlayer mediaPlayer;
    private PLVideoView videoView;

    /**
     * Stays empty until QueryPlayUrlTask finds a URL. startVideoPlayback replays a non-empty URL
     * directly and starts the full status-check path only while this is empty.
     */
    private String playUrl;

    private DeviceManager2 deviceMgr;

    /**
     * full fills the parent and is used in landscape; half_top is screen width by width*9/16 plus
     * 20 dp and is used in portrait.
     */
    public enum ViewMode {full, half_top}

    private VTimer autoStopTimer;
    private DownloadListener playerListener;

    /**
     * Mirrors the device microphone state. A click flips it only after sendCommand returns 0, and
     * message 17825808 sets it from the device's soundEnabled.
     */
    private boolean isMicMuted = false;
    private VTimer waitTimer;
    /**
     * Set by the retry button and used once by msgArrival for ids 2162690 or 2162692. Without it,
     * those messages would do nothing.
     */
    private boolean isRetry = false;
    /**
     * Once a manual retry has happened, a rendered frame no longer increments
     * VodService.retryDelay, which onDestroy saves to Prefs.
     */
    private boolean manualRetry = false;
    /**
     * Total byte count from DownloadListener.onStart; it is the denominator for the snapshot
     * progress percentage in handler message 1.
     */
    private long totalDuration;

    /**
     * Delay in ms before the keep-or-leave dialog appears. preparedListener and the dialog's keep
     * button both post showDlgRunnable again after it.
     */
    private int timeShowDlgDelay = VodService.queryTimeoutMs;
    /**
     * Seconds left before the dialog closes the activity. It is reset to 5 when the user keeps
     * watching and on every prepare.
     */
    private int timeShutDownDlg = 5;
    private InfoDialog keepOrOutDialog;
    /**
     * Builds a fresh dialog on each run. The leave button shows the seconds still left, keep
     * re-arms the cycle, and leave finishes the activity.
     */
    private Runnable showDlgRunnable = new Runnable() {
        @Override
        public void run() {
            String flowTip = MessageFormat.format(getString(R.string.sim_card_flow_used_dlg_tip), vodDevice.shareInfo.getFlowUsedStr());

            keepOrOutDialog = DialogFactory.createMessageDialog(RemoteLiveQiniuPlayerActivity.this, "长时间预览易导致整车亏电，是否继续观看？");
            keepOrOutDialog.setConfirmText(getString(R.string.sim_card_flow_dlg_keep_txt));
            keepOrOutDialog.setCancelText(MessageFormat.format(getString(R.string.sim_card_flow_dlg_leave_txt), timeShutDownDlg));
            // Keep watching: pending runnables are removed first so no countdown is still queued,
            // then the counter resets and the next dialog is posted a full timeShowDlgDelay later.
            keepOrOutDialog.setConfirmClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(showDlgRunnable);
                    handler.removeCallbacks(countdownRunnable);
                    timeShutDownDlg = 5;
                    VLog.v(TAG, "timeShutDownDlg = " + timeShutDownDlg + ", timeShowDlgDelay = " + timeShowDlgDelay);
                    handler.postDelayed(showDlgRunnable, timeShowDlgDelay);
                    keepOrOutDialog.dismiss();
                }
            });
            // The cancel or leave path removes both runnables before finish so neither fires on a
            // closing activity.
            keepOrOutDialog.setCallback(new ResultCallback() {

                @Override
                public Object callBack(Object result) {
                    handler.removeCallbacks(showDlgRunnable);
                    handler.removeCallbacks(countdownRunnable);
                    finish();
                    return null;
                }
            });
            keepOrOutDialog.cancelable = false;
            // While the player is in an error state the dialog is neither shown nor counted down,
            // so the cycle stops until onPrepared posts it again.
            if (!playerErrored) {
                keepOrOutDialog.show();
                handler.postDelayed(countdownRunnable, 1000);
            }
        }
    };

    /**
     * Ticks once a second after the dialog is shown. Starting from 5, the runs 1 to 4 s in show 4
     * down to 1; the run at 5 s reaches 0 and finishes the activity. Otherwise it posts itself
     * again.
     */
    private Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            timeShutDownDlg--;
            VLog.v(TAG, "timeShutDownDlg = " + timeShutDownDlg);

            VLog.v(TAG, keepOrOutDialog == null ? "dlgKeepOrOut == null" : "dlgKeepOrOut.isShowing() = " + keepOrOutDialog.isShowing());
            // The label is refreshed only while the dialog is visible, but the countdown continues
            // even if the dialog was closed some other way.
            if (keepOrOutDialog != null && keepOrOutDialog.isShowing()) {
                keepOrOutDialog.setCancelText(MessageFormat.format(getString(R.string.sim_card_flow_dlg_leave_txt), timeShutDownDlg));
            }

            if (timeShutDownDlg <= 0) {
                handler.removeCallbacks(showDlgRunnable);
                handler.removeCallbacks(countdownRunnable);
                finish();
            } else {
                handler.postDelayed(countdownRunnable, 1000);
            }
        }
    };

    /**
     * Single message loop. 1 and 2 carry snapshot download progress, 4 and 5 the snapshot result,
     * 6 and 7 hide the thumbnail, 11 replays the stream, and 10009 is the 5-second preview-time
     * tick.
     */
    protected WeakOwnerHandler<RemoteLiveQiniuPlayerActivity> handler = new WeakOwnerHandler<RemoteLiveQiniuPlayerActivity>(this) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Guards against dividing by zero when no total arrived. Example: 512 of 2048
                    // bytes gives 512*100/2048 = 25. The long math keeps large byte counts from
                    // overflowing before the division.
                    if (totalDuration <= 0) {
                        downProgress.setProgress(0);
                    } else {
                        downProgress.setProgress((int) (((long)msg.obj * 100) / totalDuration));
                    }
                    break;
                case 2:
                    totalDuration = (long)msg.obj;
                    break;
                case 4:
                    showSnapshotFailed();
                    break;
                case 5:
                    showCapture((String) msg.obj);
                    break;
                // Hides the thumbnail. It is sent 5 s after showCapture and right after the user
                // opens the captured image.
                case 6:
                    if (captureImage != null) {
                        captureImage.setImageBitmap(null);
                        captureImage.setVisibility(View.GONE);
                        downProgress.setVisibility(View.GONE);
                        downCover.setVisibility(View.GONE);
                    }
                    break;
                // Timeout posted 20 s after showCaptureThumb. showCapture removes it when the
                // download succeeds first.
                case 7:
                    if (captureImage != null) {
                        captureImage.setImageBitmap(null);
                        captureImage.setVisibility(View.GONE);
                        downProgress.setVisibility(View.GONE);
                        downCover.setVisibility(View.GONE);
                        ToastUtils.show(R.string.snapshot_failed);
                    }
                    break;
                // Posted 2 s after the first retryable error; it replays the same playUrl without
                // asking the server again.
                case 11:
                    VLog.v(TAG, "playe error,continutePlaying");
                    resumePlayback();
                    break;
                case 10009:
                    // Adds the elapsed 5 s to today's preview time while playing
                    if (isPlayerPlaying()) {
                        // retryLimit counts milliseconds. Only ticks where a frame is playing are
                        // added, so twelve playing ticks add 60000. The value is saved to Prefs in
                        // onDestroy.
                        VodService.retryLimit = VodService.retryLimit + 5000;
                        // At the limit the activity finishes and returns before re-posting, which
                        // ends the loop.
                        if (VodService.retryLimit >= VodService.sessionTimeoutMs) {
                            finish();
                            ToastUtils.show("您今天的远程预览时长已达上限（40分钟），长时间预览易导致整车亏电，请明天再试。");
                            return;
                        }
                    }
                    // Re-posted whether or not playback is running, so the tick continues until
                    // the limit is reached or the handler is cleared in onDestroy.
                    handler.sendEmptyMessageDelayed(10009, 5000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locked to portrait during setup. onResume switches to sensor orientation only after the
        // first layout pass.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_remote_live_qiniu_player);

        loadDevice();
        // loadDevice has already called finish when the device or its vodDevice is missing;
        // returning here skips binding views for a closing screen.
        if (vodDevice == null) {
            return;
        }

        // Views must be bound before setupWatchers, which fills watcherList, and before the first
        // onResume layout.
        bindViews();

        onCreateHook();

        setupWatchers();

        showSimFlowDialog();

        // Starts the preview-time tick described in the handler.
        handler.sendEmptyMessageDelayed(10009, 5000);

        // For a half-deactivated SIM, the current time is stored on the device and saved through
        // the device DAO.
        if (device.simCardInfo.isHalfDeactivatedState()) {
            device.startTime = System.currentTimeMillis();
            deviceMgr.deviceDao.update(device);
        }

    }

    /**
     * Finds the device from the "extra_uuid" and "extra_bssid" extras and finishes on any lookup
     * failure. Otherwise it prepares the screen metrics and services and subscribes this activity
     * to the listed message ids, which onDestroy removes again.
     */
    private void loadDevice() {
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");

        VLog.v(TAG, "device uuid : " + uuid + ",bssid:" + bssid);
        device = AppServices.getInstance().deviceManager.findByGroupAndId(uuid, bssid);
        if (null == device) {
            VLog.i(TAG, "initP faild device uuid : " + uuid + ",bssid:" + bssid);
            finish();
            return;
        }

        VLog.v(TAG, "dev = " + device.toString());

        vodDevice = device.vodDevice;
        if (vodDevice == null) {
            VLog.v(TAG, "vodDevice == null finish");
            finish();
            return;
        }
        // Resets the rear-camera and remote camera selection before this session uses vodDevice,
        // so a camera switch from an earlier session does not carry over.
        vodDevice.resetRearStateAndRemoteOptCam();

        VLog.v(TAG, "vodDevice = " + vodDevice.toString());

        // These metrics are captured once here and reused by adjustVideoSize. That is why it takes
        // max and min of width and height instead of trusting their order.
        screenMetrics = ScreenUtils.getDisplayMetrics(this);
        vodService = AppServices.getInstance().vodManager;
        deviceMgr = AppServices.getInstance().deviceManager;
        vodService.addListener(1114120, this);
        vodService.addListener(17825808, this);
        vodService.addListener(1114118, this);
        vodService.addListener(MsgIds.APP_SHARE_STATE_CHANGE, this);
        AppServices.getInstance().phoneManager.addListener(2162692, this);
        AppServices.getInstance().phoneManager.addListener(2162690, this);
        AppServices.getInstance().deviceManager.addListener(1114115, this);
    }

    /**
     * Attaches every player callback and the stream options before the first setVideoPath. It is
     * reached only through startVideoPlayback when no URL is known yet. Timeouts are in ms, the
     * probe size is 128 KiB, and live-streaming mode is on.
     */
    private void setupPlayerOptions() {
        videoView.setOnInfoListener(infoListener);
        videoView.setOnVideoSizeChangedListener(videoSizeListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnPreparedListener(preparedListener);
        AVOptions avOptions = new AVOptions();
        // the unit of timeout is ms
        avOptions.setInteger("timeout", 30000);
        avOptions.setInteger("get-av-frame-timeout", 30000);
        avOptions.setInteger("probesize", 128 * 1024);
        //直播模式
        avOptions.setInteger("live-streaming", 1);
        avOptions.setInteger("delay-optimization", 1);
        avOptions.setInteger("start-on-prepared", 0);
        videoView.setAVOptions(avOptions);
    }

    /**
     * Inflates the control overlay into control_surface_view and wraps it in a
     * RemoteMediaController. Both frame views are linked to that controller, and the vertical one
     * is its frame view. The overlay parent must be a MediaCtrlLineLayouter, because it is cast to
     * one. It runs inside bindViews after both frame views are found.
     */
    private void initOsd() {
        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        osdLayout = (LinearLayout) findViewById(R.id.control_surface_view);

        osdLayout.removeAllViews();

        View v = null;
        // One retry after an OutOfMemoryError, following a System.gc call. Any other exception is
        // logged and leaves v null, which finishes the activity.
        try {
            v = inflate.inflate(R.layout.remote_4g_player_osd, null);
        } catch (OutOfMemoryError e) {
            System.gc();
            v = inflate.inflate(R.layout.remote_4g_player_osd, null);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }

        if (v == null) {
            finish();
            return;
        }

        osdLayout.addView(v);

        mediaController = new RemoteMediaController(this, v);
        // The inflated overlay starts hidden while its container is made visible; the controller
        // decides when the overlay shows.
        v.setVisibility(View.GONE);
        mediaController.setDeviceInfo(device);
        mediaController.refreshShareIcon();

        verticalShowView.setVyRemoteMediaCtrller(mediaController);
        horizontalShowView.setVyRemoteMediaCtrller(mediaController);
        mediaController.setFrameView(verticalShowView);

        MediaCtrlLineLayouter layouter = (MediaCtrlLineLayouter) osdLayout;
        layouter.setRemtoteMediaCtr(mediaController);

        osdLayout.setVisibility(View.VISIBLE);
    }

    private void bindViews() {
        videoView = findViewById(R.id.video_player_view);
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        loadingView = findViewById(R.id.video_loading);
        // While playback is not running, the loading view doubles as the player's buffering
        // indicator; infoListener swaps it during buffering.
        videoView.setBufferingIndicator(loadingView);
        coverView = findViewById(R.id.cover);
        videoView.setDisplayAspectRatio(2);
        loadingView.setVisibility(View.VISIBLE);
        waitText = (TextView) findViewById(R.id.waitting_text);

        locationModeButton = (ImageView) findViewById(R.id.remote_location_mode_btn);
        locationModeButton.setOnClickListener(this);
        ImageView gpsImage = (ImageView) findViewById(R.id.remote_gps_status_iv);
        watcherList = (LinearLayoutForListView) findViewById(R.id.list_watcher);
        watcherCountText = (TextView) findViewById(R.id.remote_watcher_tv);
        vodTimeText = (TextView) findViewById(R.id.vod_time);
        networkFlowText = (TextView) findViewById(R.id.vod_networkflow);
        thisTimeTrafficText = (TextView) findViewById(R.id.tv_this_time_device_traffic_consumption);
        LinearLayout playerFlowLayout = (LinearLayout)findViewById(R.id.player_time_flow_show);
        centerLine = (ImageView) findViewById(R.id.center_vertical_line);
        playerLayout = (RelativeLayout) findViewById(R.id.video_player_ly);
        RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_ly);
        verticalShowView = (RemoteFrameVerticalShowView) findViewById(R.id.vertical_show_view);
        verticalShowView.setDevice(device);
        verticalShowView.refreshShareIcon();
        horizontalShowView = (RemoteFrameHorizontalShowView) findViewById(R.id.horizontal_show_view);
        horizontalShowView.setDevice(device);

        captureImage = (VNetworkImageView) findViewById(R.id.capture_img_id);
        captureImage.setOnClickListener(this);
        downProgress = (SimpleDownProgress) findViewById(R.id.down_progress);
        downCover = (ImageView) findViewById(R.id.down_img_cover);
        retryLayout = (RelativeLayout) findViewById(R.id.retry_ly);
        retryLayout.setOnClickListener(this);
        switchButtonLayout = (RelativeLayout) findViewById(R.id.ly_switch_btn);
        mediaSwitchButton = (ImageView) findViewById(R.id.media_switch_btn);
        mediaSwitchButton.setOnClickListener(this);
        micButton = (ImageView) findViewById(R.id.iv_qiniu_remote_live_menu_player_mic);
        micButton.setOnClickListener(this);
        setTitleCenter(getSupportActionBar(), "远程预览");

        // Order matters: initOsd needs the frame views bound above, and initPlayerListener needs
        // the mediaController created by initOsd.
        initOsd();
        initPlayerListener();

        fullScreenButton = (ImageView) findViewById(R.id.full_screen_img_btn);
        // Full-screen hides the action bar and calls enableAutoGrivate with (false, true). The
        // later orientation change then runs onConfigurationChanged.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportActionBar().hide();
                enableAutoGrivate(false, true);
            }
        });
    }

    /**
     * Builds a new adapter from the current share user list on each call; message 1114118 calls it
     * again to refresh the list. The count is shown against a fixed 10, for example "3/10".
     */
    private void setupWatchers() {
        WatcherAdapter adapter = new WatcherAdapter(this, vodDevice.shareInfo.getShareUserList());
        watcherAdapter = adapter;
        watcherList.setAdapter(adapter);

        watcherCountText.setText(vodDevice.shareInfo.getShareUserList().size() + "/10");
    }

    private void onCreateHook() {
        // No extra setup is needed after the views are bound.
    }

    /**
     * Showing the retry layout also hides the cover so the retry layout is not hidden behind it.
     * Hiding leaves the cover as it is; the first rendered frame hides it.
     */
    public void setRetryVisible(boolean visible) {
        if (visible) {
            retryLayout.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.GONE);
        } else {
            retryLayout.setVisibility(View.GONE);
        }
    }

    public void onDeviceUpdate(Device dev) {
    }

    /**
     * Sets finishing before the base finish so that a QueryPlayUrlTask result arriving later sees
     * it and does not start playback.
     */
    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }

    /**
     * updateOrientation uses mediaController and the bound views. restoreOnResume then starts
     * playback and the status query, and only after that is the orientation released to the
     * sensor.
     */
    @Override
    public void onResume() {
        VLog.d(TAG, "----- onResume()" + "------System.currentTimeMillis():" + System.currentTimeMillis());
        super.onResume();

        updateOrientation();
        restoreOnResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Stops the share counter, the horizontal view timer and the device status query.
     * shareTimerPaused makes restoreOnResume start the counter again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        stopShaTimeCountTimer();
        horizontalShowView.stopTimer();
        cancelAutoStopTimer();
        playDevice(vodDevice);
        shareTimerPaused = true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With no vodDevice, loadDevice ended before registering any listeners, so there is
        // nothing to release.
        if (vodDevice == null) {
            return;
        }

        // Reset the locally counted viewing time
        vodDevice.shareInfo.LocalScanTimeDura = 0;
        vodService.removeListener(this);
        AppServices.getInstance().deviceManager.removeListener(this);
        AppServices.getInstance().phoneManager.removeListener(this);

        // videoView is set to null after stopping, and resumePlayback checks for null because
        // message 11 or a task result may still arrive.
        videoView.stopPlayback();
        videoView = null;
        handler.removeCallbacks(showDlgRunnable);
        handler.removeCallbacks(countdownRunnable);
        // The dialog runnables are removed by name and the handler is then cleared, which also
        // ends the 10009 tick.
        handler.cancelAll();
        stopRemoteVideo();
        // Saves the accumulated preview time and the success counter under these Prefs keys.
        Prefs.put("remote_last_time_tagint", VodService.retryLimit);
        Prefs.put("remote_last_num_tagint", VodService.retryDelay);
    }

    @Override
    public void onMsg(int msgId, Object data) {
    }

    /**
     * Measures the layout and returns its height; the center methods subtract half of it from the
     * top margin.
     */
    public int measureHeight(RelativeLayout layout) {
        layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return layout.getMeasuredHeight();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps isLandscape in step with the new configuration, then lays everything out again
        // whether or not it changed.
        boolean landscapeModel = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape != landscapeModel) {
            isLandscape = landscapeModel;
        }
        updateOrientation();
    }

    @Override
    public void onClick(View v) {
        // Manual retry: both flags are set first, because the phone manager messages that follow
        // reconnectMqtt are read through isRetry in msgArrival. The preview request itself goes
        // through the network check.
        if (v.getId() == R.id.retry_ly) {
            VLog.v(TAG, "onClick retryView");
            bufferingText = getString(R.string.play_buffering);
            isRetry = true;
            manualRetry = true;
            vodService.reconnectMqtt();
            checkNetworkAndPreview();
        } else if (v.getId() == R.id.media_switch_btn) {
            bufferingText = getString(R.string.play_buffering);
            showWaitPage(true, bufferingText);
            // Switches camera with 3000 passed as the last argument. Every callback updates the UI
            // through runOnUi, and only onSuccess flips remoteOptCam to the other camera.
            vodService.switchCam(vodDevice, new ResultListener(){

                @Override
                public void onFinish() {
                    VLog.v(TAG, "onTimeOut startSwitchRemoteCam");
                    runOnUi(new Runnable(){
                        @Override
                        public void run() {
                            showWaitPage(false, "");
                            ToastUtils.show(R.string.remote_switch_cam_fail);
                        }
                    });
                }

                @Override
                public void onSuccess(String resp) {
                    VLog.v(TAG, "onResponse resp = " + resp);
                    vodDevice.remoteOptCam = vodDevice.switchRemoteOptCam();
                    runOnUi(new Runnable(){
                        @Override
                        public void run() {
                            showWaitPage(false, "");
                        }
                    });
                }

                @Override
                public void onError() {
                    VLog.v(TAG, "onError startSwitchRemoteCam");
                    runOnUi(new Runnable(){
                        @Override
                        public void run() {
                            showWaitPage(false, "");
                            ToastUtils.show(R.string.remote_switch_cam_fail);
                        }
                    });
                }
            }, 3000);

        } else if (v.getId() == R.id.capture_img_id) {
            // While the cover is visible the snapshot is still downloading, so the click is
            // ignored.
            if (downCover.getVisibility() == View.VISIBLE) {
                return;
            }
            // The image path was stored in the view tag by showCapture or showCaptureThumb.
            String imgPath = (String) v.getTag();
            Intent intent = new Intent(this, ImagePagerActivity.class);
            intent.putExtra("imgs_extr", new String[] {imgPath});
            intent.putExtra("img_pos", 0);
            startActivity(intent);
            handler.sendEmptyMessage(6);
        } else if (v.getId() == R.id.remote_location_mode_btn) {
            // The location mode button has no action here.
        } else if (v.getId() == R.id.iv_qiniu_remote_live_menu_player_mic) {
            //发送静音 命令
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    // The command is the opposite of the current state: muted sends micOpen,
                    // otherwise micClose.
                    String cmd;
                    if (isMicMuted) {
                        cmd = "micOpen";
                    } else {
                        cmd = "micClose";
                    }
                    return vodService.sendCommand(vodDevice, cmd);
                }
                @Override
                protected void onPostExecute(Integer res) {
                    // The local state and icon flip only when the device reports 0; any other
                    // result leaves them unchanged and shows a failure toast.
                    if (res == 0) {
                        setMicMute(!isMicMuted);
                    } else {
                        ToastUtils.show(R.string.comm_msg_set_failed);
                    }
                }
            });
        }
    }

    /**
     * Re-applies every orientation-dependent setting from isLandscape: the controller first, then
     * the player size, the retry and switch positions, the center line, the traffic row,
     * full-screen flags and the frame views.
     */
    private void updateOrientation() {
        VLog.v(TAG, "updateOrientationChange isLandscape = " + isLandscape);
        mediaController.onConfigChange(isLandscape);
        applyViewMode(isLandscape ? ViewMode.full : ViewMode.half_top);
        fullScreenButton.setVisibility(isLandscape ? View.GONE : View.VISIBLE);

        // Passes isLandscape, so adjustVideoSize's first branch is the landscape layout.
        adjustVideoSize(isLandscape);
        centerRetryLayout(isLandscape);
        centerSwitchLayout(isLandscape);
        updateCenterLine();
        findViewById(R.id.ll_this_time_device_traffic_consumption).setVisibility(isLandscape? View.GONE : View.VISIBLE);

        if (isLandscape) {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        horizontalShowView.setShowVisible(isLandscape);
        verticalShowView.setShowVisible(isLandscape);
    }

    /**
     * Sets the player container's size for the given mode with no top margin. Example for half_top
     * on a 1080-px-wide screen: height is 1080*9/16 = 607 (integer division) plus 20 dp.
     */
    private void applyViewMode(ViewMode viewMode) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerLayout.getLayoutParams();
        lp.topMargin = 0;
        lp.addRule(RelativeLayout.ABOVE, -1);
        lp.addRule(RelativeLayout.BELOW, -1);
        if (viewMode == ViewMode.full) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (viewMode == ViewMode.half_top) {
            int width = getResources().getDisplayMetrics().widthPixels;
            lp.width = width;
            int height = width * 9 / 16;
            lp.height = height + ScreenUtils.dp2px(this, 20.f);
        }
        playerLayout.setLayoutParams(lp);
    }

    /**
     * Refuses to start once the daily preview time has reached the session limit. Otherwise it
     * clears interrupted and runs doRemoteLive in the background behind a waiting dialog.
     */
    private void startRemotePreview() {
        if (VodService.retryLimit >= VodService.sessionTimeoutMs) {
            ToastUtils.show("您今天的远程预览时长已达上限（40分钟），长时间预览易导致整车亏电，请明天再试。");
            return;
        }
        vodService.interrupted = false;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return AppServices.getInstance().vodManager.doRemoteLive();
            }

            @Override
            protected void onPostExecute(Integer result) {
                VLog.v(TAG, "remotePriview:" + result);
                super.onPostExecute(result);
                // For results -100 and -1, the dialog is closed and 2162691 is sent, carrying -100
                // only for -100 and null for -1.
                if (result == -100 || result == -1) {
                    if (linkDialog != null) {
                        linkDialog.dismiss();
                    }
                    AppServices.getInstance().phoneManager.dispatchMessage(2162691, result == -100 ? -100 : null);
                } else {
                    if (linkDialog != null) {
                        // If the dialog closes while the link is neither interrupted nor
                        // connected, 2162691 is sent with null.
                        linkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!vodService.interrupted && !AppServices.getInstance().vodManager.isConnected()) {
                                    AppServices.getInstance().phoneManager.dispatchMessage(2162691, null);
                                }
                            }
                        });
                        // Cancelling from the dialog marks the session interrupted, so a later
                        // retry message stops the live stream instead of continuing.
                        linkDialog.setCallback(new ResultCallback() {
                            @Override
                            public Object callBack(Object result) {
                                vodService.interrupted = true;
                                if (vodService.isConnected()) {
                                    vodService.stopLive(vodDevice);
                                }
                                return null;
                            }
                        });
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Reuses one waiting dialog across retries and only updates its message.
                if (linkDialog == null) {
                    linkDialog = new WaitingCancelDialog(RemoteLiveQiniuPlayerActivity.this, getString(R.string.remote_camera_link_tip));
                } else {
                    linkDialog.setMessage(getString(R.string.remote_camera_link_tip));
                }
                linkDialog.setLoading(true);
                linkDialog.dismissWithCode(180);
            }
        });

    }

    private boolean shareTimerPaused = false;

    /**
     * Warns only for a half-deactivated SIM. Its confirm button calls onDeviceUpdate, which does
     * nothing in this class, and then closes the dialog.
     */
    private void showSimFlowDialog() {
        if (device.simCardInfo.isHalfDeactivatedState()) {
            InfoDialog dlgNoFlow = DialogFactory.createMessageDialog(RemoteLiveQiniuPlayerActivity.this, getString(R.string.sim_flow_use_up_tip));
            dlgNoFlow.cancelable = true;
            dlgNoFlow.setConfirmText(getString(R.string.sim_flow_pruchase_btn_txt));
            dlgNoFlow.setCancelText(getString(R.string.comm_btn_confirm1));
            dlgNoFlow.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeviceUpdate(device);
                    dlgNoFlow.dismiss();
                }
            });
            dlgNoFlow.show();
        }
    }

    private ListAdapter2<User> watcherAdapter;

    private void cancelAutoStopTimer() {
        if (autoStopTimer != null) {
            autoStopTimer.cancel();
            autoStopTimer = null;
        }
    }

    private void updateLandscape(boolean landscape) {
        // The landscape state needs no further layout change here.
    }

    /**
     * mediaPlayer is assigned only when the first frame renders, so this stays false until then
     * and preview time starts counting only from the first frame.
     */
    private boolean isPlayerPlaying() {
        if (mediaPlayer == null)
            return false;
        VLog.v(TAG, "getPlayerState:" + mediaPlayer.isPlaying());
        if (mediaPlayer.isPlaying())
            return true;

        return false;
    }

    /**
     * While buffering, the loading indicator is detached and then put back afterwards. On the
     * first rendered frame, all waiting and retry UI is cleared and the session counts as a
     * success.
     */
    private PLMediaPlayer.OnInfoListener infoListener = new PLMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
            switch (what) {
                case PLMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    videoView.setBufferingIndicator(null);
                    break;
                case PLMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    videoView.setBufferingIndicator(loadingView);
                    break;
                case PLMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    if (retryLayout.getVisibility() == View.VISIBLE) {
                        setRetryVisible(false);
                    }
                    coverView.setVisibility(View.GONE);
                    if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                        showWaitPage(false, "");
                    }
                    AppServices.getInstance().countTracker.addStatistic(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.REMOTE_PREVIEW_SUCCESS));
                    // Counts only frames reached without a manual retry.
                    if (!manualRetry)
                        VodService.retryDelay ++;
                    mediaPlayer = plMediaPlayer;
                    // Clearing the error flag allows the keep-or-leave dialog again. Clearing
                    // firstRetry means later errors go straight to the retry layout.
                    playerErrored = false;
                    firstRetry = false;
                    if (linkDialog != null) {
                        linkDialog.dismiss();
                    }
                    // Stores the time of the last successful start under this Prefs key.
                    Prefs.put("remote_last_time_taglong", System.currentTimeMillis());
                    break;
                default:
                    break;
            }
            // Returns false for every info code.
            return false;
        }
    };

    /**
     * Each prepare restarts the share time counter and the horizontal view timer, and re-arms the
     * keep-or-leave cycle from the start. Pending runnables are removed and an open dialog is
     * closed, so at most one cycle is pending.
     */
    private PLMediaPlayer.OnPreparedListener preparedListener = new PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(PLMediaPlayer plMediaPlayer) {
            startShareTimeCounter();
            horizontalShowView.startTimer();
            handler.removeCallbacks(showDlgRunnable);
            handler.removeCallbacks(countdownRunnable);
            if (keepOrOutDialog != null && keepOrOutDialog.isShowing()) {
                keepOrOutDialog.dismiss();
            }
            timeShutDownDlg = 5;
            handler.postDelayed(showDlgRunnable, timeShowDlgDelay);
            VLog.d(TAG, "----------onPrepared--------:"+System.currentTimeMillis());
        }
    };

    /**
     * Passes snapshot download events to the handler as messages, so progress, success and failure
     * update views through handler messages. onStart sends 2 before any 1, so totalDuration is set
     * before progress is computed.
     */
    private void initPlayerListener() {
        playerListener = new DownloadListener() {
            @Override
            public void onCancel(String url) {

            }

            @Override
            public void onStart(long totalBytes) {
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = totalBytes;
                handler.sendMessage(msg);
            }

            @Override
            public void onProgress(long downloadedBytes) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = downloadedBytes;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(CodeException error) {
                handler.sendEmptyMessage(4);
            }

            @Override
            public void onSuccess(String savePath) {
                Message msg = Message.obtain();
                msg.what = 5;
                msg.obj = savePath;
                handler.sendMessage(msg);
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };
        mediaController.setStreamInfo(playerListener);
    }

    /**
     * Set by errorListener and cleared on the first rendered frame; while set, showDlgRunnable
     * does not show its dialog.
     */
    private boolean playerErrored;

    private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
            VLog.d(TAG, "mOnErrorListener errorCode:" + errorCode);
            // Every error sets the flag, including codes that no case handles.
            playerErrored = true;
            switch (errorCode) {
                // These codes, -111, -2 and -1 only show the failure toast; no retry is scheduled.
                case -875574520:
                case -825242872:
                case -541478725:
                    showPlayFailed();
                    break;
                case -111:
                    showPlayFailed();
                    break;
                case -2:
                case -1:
                    showPlayFailed();
                    break;
                case -11:
                case -5:
                case -110:
                case -2001:
                case -2002:
                case -2003:
                   // Retryable codes: the first one replays playUrl after 2 s through message 11.
                   // Later ones show the retry layout and stop the live stream.
                   if (firstRetry) {
                       firstRetry = false;
                       handler.sendEmptyMessageDelayed(11, 2000);
                   } else {
                       setRetryVisible(true);
                       stopRemoteVideo();
                   }
                   break;
                default:
                    break;
            }
            // Returns true for every error code.
            return true;
        }
    };

    private PLMediaPlayer.OnCompletionListener completionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer plMediaPlayer) {

        }
    };

    private PLMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height) {

        }
    };

    /**
     * Runs the base handling first. Each UI case builds a Runnable that is posted with
     * runOnUiThread, so view updates run on the UI thread whichever thread delivers the message.
     * Unlisted ids return at once. Every path returns false.
     */
    @Override
    public boolean msgArrival(int msgid, Object msgCnt) {
        super.msgArrival(msgid, msgCnt);
        Runnable run;
        switch (msgid) {
            case 1114115:
                run = new Runnable() {
                    @Override
                    public void run() {
                        // Every UI case checks the connection first and only shows the
                        // connect-failed toast while disconnected.
                        if (!vodService.isConnected()) {
                            ToastUtils.show(R.string.vod_connect_failed_text);
                            return;
                        } else {
                            refreshFlowUsage();
                            horizontalShowView.updateFlow();
                        }
                    }
                };

                break;
            case 1114118:
                run = new Runnable() {

                    @Override
                    public void run() {
                        if (!vodService.isConnected()) {
                            ToastUtils.show(R.string.vod_connect_failed_text);
                            return;
                        } else {
                            setupWatchers();
                        }
                    }
                };

                break;

            case MsgIds.APP_SHARE_STATE_CHANGE:
                VLog.d(TAG, "GlobalMsgID.APP_SHARE_STATE_CHANGE:");
                run = new Runnable() {

                    @Override
                    public void run() {
                        if (!vodService.isConnected()) {
                            ToastUtils.show(R.string.vod_connect_failed_text);
                            return;
                        } else{
                            mediaController.refreshShareIcon();
                            verticalShowView.refreshShareIcon();
                        }
                    }
                };
                break;
            case 2162690:
            case 2162692:
                VLog.v(TAG, "isRetry:" + isRetry);
                // Acts only for a retry the user started, and clears the flag so the second of
                // these two ids does not run it again.
                if (isRetry) {
                    isRetry = false;
                    // A waiting dialog cancelled by the user set interrupted; the live stream is
                    // then stopped and nothing restarts.
                    if (vodService.interrupted) {
                        if (vodService.isConnected())
                            vodService.stopLive(vodDevice);
                        return false;
                    }
                    // Restarts the status query only if no heartbeat is running, then rechecks
                    // device status with the retry delays.
                    if (!vodService.heartbeatRunning) {
                        registerDevice(device);
                    }
                    checkDeviceStatus(true);
                }
                return false;
            case 17825808:
                run = new Runnable() {

                    @Override
                    public void run() {
                        if (!vodService.isConnected()) {
                            ToastUtils.show(R.string.vod_connect_failed_text);
                            return;
                        } else {
                            // msgCnt must be a Device here. The mute state is the inverse of
                            // soundEnabled and is applied to the vertical view, the controller and
                            // the mic button together.
                            verticalShowView.setMicMute(!((Device)msgCnt).params.soundEnabled);
                            mediaController.setMicMute(!((Device)msgCnt).params.soundEnabled);
                            setMicMute(!((Device)msgCnt).params.soundEnabled);
                        }
                    }
                };
                break;
            default: return false;
        }

        runOnUiThread(run);
        return  false;
    }

    /**
     * Starts the service's status query for the device with the value 1. playDevice stops it
     * again.
     */
    private void registerDevice(Device dev) {
        vodService.startStatusQuery(dev, 1);
    }

    /**
     * Static so it holds no reference to the activity beyond the context passed in. It inflates a
     * new row for each position without reusing a view.
     */
    private static class WatcherAdapter extends ListAdapter2<User> {

        public WatcherAdapter(Context context, List<User> content) {
            super(context, content);
        }

        @Override
        public View createItemView(int position) {
            View rootView = getInflater().inflate(R.layout.item_watcher_layout, null);
            CircleNetworkImageView imgUser = (CircleNetworkImageView) rootView.findViewById(R.id.img_watcher_item);
            TextView txtName = (TextView) rootView.findViewById(R.id.txt_watcher_item);
            User watcher = (User) getDataItem(position);
            // The unknown-user image is set before the URL so the row has a picture while the
            // avatar loads.
            imgUser.setImageResource(R.drawable.user_img_unknown_user);
            imgUser.setImageUrl(RemoteUtils.getImgDownUrls(watcher.coverPath));

            txtName.setText(watcher.loginName);

            return rootView;
        }
    }

    public void stopWaitViewTimer() {
        VLog.v(TAG, "stop wait Timer.");
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
    }

    private void updateCenterLine() {
        centerLine.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        updateLandscape(isLandscape);
    }

    /**
     * Starts the preview only if either mobile or Wi-Fi internet is connected. Otherwise it closes
     * any open loading dialogs and shows a single-button notice on the current activity.
     */
    private void checkNetworkAndPreview() {
        if (!netMgr.isInternetConnected() && !netMgr.isWifiInternetConnected()) {
            LoadingDialog.dismissAll();
            final LoadingDialog dialog = new LoadingDialog(VApplication.getApplication().curActivity,"general_single_button_dlg");
            dialog.setButtonStyle(LoadingDialog.ButtonStyle.ONE_BUTTON_VIEW, false);
            dialog.setMessage("移动网络连接失败，请稍后再试!");
            dialog.cancelable = true;
            dialog.setButtonText("我知道了");
            dialog.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else
            startRemotePreview();
    }

    /**
     * Showing the wait page arms the 60-second timeout; hiding it cancels that timeout.
     */
    private void showWaitPage(boolean show, String text) {
        if (show) {
            startWaitTimmer();
            waitText.setText(text);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            waitText.setText(text);
            loadingView.setVisibility(View.GONE);
            stopWaitViewTimer();
        }
    }

    /**
     * Stops any running counter first, so rapid prepares never leave two timers. It starts
     * immediately and then runs every 1000 ms; each tick adds 1000 ms on the timer thread and
     * posts the text update to the application UI handler.
     */
    private void startShareTimeCounter() {
        stopShaTimeCountTimer();

        shareTimer = new VTimer("share_time_counter");
        shareTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                vodDevice.shareInfo.localDurationAdd(1000);
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        vodTimeText.setText(vodDevice.shareInfo.getLocalScanTimeDura());
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * One-shot timer. If the loading view is still visible after 60 s, it shows a busy toast,
     * hides the wait page and shows the retry layout. The check runs through handler, so it stops
     * once the handler is cleared.
     */
    private void startWaitTimmer() {
        stopWaitViewTimer();

        waitTimer = new VTimer("wait_show_timer");
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingView.getVisibility() == View.VISIBLE) {
                            ToastUtils.showLong(R.string.device_update_network_busy);
                            showWaitPage(false, "");
                            setRetryVisible(true);
                        }
                    }
                });
            }
        }, 60*1000);
    }

    private void stopShaTimeCountTimer() {
        if (shareTimer != null) {
            shareTimer.cancel();
            shareTimer = null;
        }
    }

    /**
     * Hands stopLive to a VRunnable named stop_remote_video and starts it, so callers do not wait
     * for the call to finish.
     */
    private void stopRemoteVideo() {
        new VRunnable("stop_remote_video") {
            @Override
            protected void onEnd() {

            }

            @Override
            public void vrun() {
                vodService.stopLive(vodDevice);
            }
        }.start();
    }

    /**
     * A known URL is played again directly, which is the path on later resumes. Without one, the
     * options are set and the status check leads to the URL query.
     */
    protected void startVideoPlayback() {
        VLog.v(TAG, "initVideoPlayer---:" + System.currentTimeMillis());
        if (!StringUtils.isEmpty(playUrl)) {
            videoView.setVideoPath(playUrl);
            videoView.start();
        } else {
            setupPlayerOptions();
            checkDeviceStatus(false);
        }
    }

    /**
     * On the retry path it waits 1 s before setLiveState and 2 s after it. A result of 0 moves on
     * to the URL query; any other result shows the failure toast and the retry layout.
     */
    private void checkDeviceStatus(final boolean isTimedTextRetry) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                if (isTimedTextRetry) {
                    SystemClock.sleep(1000);
                }
                VLog.v(TAG, "doInBackground vodDevice.isOnline：" + vodDevice.isOnline);
                int res = vodService.setLiveState(vodDevice, false);
                if (isTimedTextRetry) {
                    SystemClock.sleep(2000);
                }
                return res;
            }

            @Override
            protected void onPostExecute(Integer res) {
                if (res == 0) {
                    startQueryPlayUrl();
                } else {
                    showPlayFailed();
                    setRetryVisible(true);
                }
            }
        });
    }

    private void startQueryPlayUrl() {
        SystemUtils.asyncTaskExec(new QueryPlayUrlTask(this));
    }

    /**
     * Static task that reaches the activity only through getOwner. It looks for the play URL in
     * two phases and returns "" when none is found or any exception occurs, including an
     * interrupted sleep.
     */
    static class QueryPlayUrlTask extends SafeAsyncTask<RemoteLiveQiniuPlayerActivity> {

        public QueryPlayUrlTask(RemoteLiveQiniuPlayerActivity activity) {
            super(activity);
        }

        @Override
        protected String doInBackground(Object[] params) {
            try {
                int numMQTTRtmpUrl = 0;
                int num = 0;
                // First wait for the play URL pushed over MQTT, then fall back to querying it
                do {
                    // Phase one: polls the URL delivered into startResult every 500 ms, up to 10
                    // times (about 5 s). A hit unsubscribes the device's URL topic, waits 2 s and
                    // returns.
                    String rtmpurl = vodService.startResult;
                    if (!StringUtils.isEmpty(rtmpurl)) {
                        vodService.mqttClient.unsubscribe("device/zhibo/playUrl/" + device.devUuid);
                        Thread.sleep(2000);
                        VLog.v(TAG , "numMQTTRtmpUrl:" + numMQTTRtmpUrl);
                        return rtmpurl;
                    }
                    Thread.sleep(500);
                    numMQTTRtmpUrl ++;
                } while (numMQTTRtmpUrl < 10);
                // The topic is also unsubscribed when nothing arrived, before the fallback.
                vodService.mqttClient.unsubscribe("device/zhibo/playUrl/" + device.devUuid);
                // Phase two: asks getPlayUrl up to 3 times with 2 s pauses. The worst case is
                // about 5 s plus 6 s plus the time of the calls.
                do {
                    String rtmpUrl = vodService.getPlayUrl(device.devUuid);
                    if (!StringUtils.isEmpty(rtmpUrl)) {
                        Thread.sleep(2000);
                        VLog.v(TAG , "num:" + num);
                        return rtmpUrl;
                    }
                    Thread.sleep(2000);
                    num ++;
                } while (num < 3);
            } catch (Exception e) {
                VLog.e(TAG, e.getMessage());
            }
            return "";
        }

        @Override
        protected void onResult(Object result) {
            String rtmpUrl = (String) result;
            VLog.d(TAG, "QueryPlayUrlToPlayTask rtmpUrl:" + rtmpUrl);

            RemoteLiveQiniuPlayerActivity activity = getOwner();
            // Drops the result if the activity is gone or closing, so playback never starts on a
            // finished screen.
            if (activity == null || activity.finishing || activity.isFinishing()) {
                VLog.v(TAG, "activity == null || activity.isFinish || activity.isFinishing() return");
                return;
            }

            if (!StringUtils.isEmpty(rtmpUrl)) {
                activity.playUrl = rtmpUrl;
                activity.resumePlayback();
            } else {
                activity.showPlayFailed();
                activity.setRetryVisible(true);
            }
        }
    }

    private void showPlayFailed() {
        ToastUtils.show(R.string.g4_dev_qiniu_remote_livevideo_failed);
    }

    /**
     * Replays the current playUrl. It does nothing but log once onDestroy has set videoView to
     * null.
     */
    private void resumePlayback() {
        if (videoView != null) {
            videoView.setVideoPath(playUrl);
            videoView.start();
        } else {
            VLog.v(TAG, "continutePlaying plVideoView = null");
        }
    }

    /**
     * Only stops the status query started by registerDevice.
     */
    private void playDevice(VodDevice dev) {
        vodService.stopStatusQuery(dev);
    }

    /**
     * Clears CENTER_VERTICAL by passing 0. Landscape centers the layout vertically again; portrait
     * places its middle at a quarter of the longer screen edge. Example: 1920-px edge, 100-px
     * layout gives 480 - 50 = 430.
     */
    private void centerSwitchLayout(boolean isLandscape) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) switchButtonLayout.getLayoutParams();
        DisplayMetrics screenMetrics = getResources().getDisplayMetrics();
        params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        if (isLandscape) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            int maxScreenEdge = Math.max(screenMetrics.widthPixels, screenMetrics.heightPixels);
            params.topMargin = maxScreenEdge / 4 - measureHeight(switchButtonLayout) / 2;
        }
        switchButtonLayout.setLayoutParams(params);
    }

    /**
     * Same placement as centerSwitchLayout, using CENTER_IN_PARENT for landscape.
     */
    private void centerRetryLayout(boolean isLandscape) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) retryLayout.getLayoutParams();
        DisplayMetrics screenMetrics = getResources().getDisplayMetrics();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        if (isLandscape) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            int maxScreenEdge = Math.max(screenMetrics.widthPixels, screenMetrics.heightPixels);
            params.topMargin = maxScreenEdge / 4 - measureHeight(retryLayout) / 2;
        }
        retryLayout.setLayoutParams(params);
    }

    /**
     * Changes the icon only when the state actually changes, so repeated device messages with the
     * same value do nothing.
     */
    public void setMicMute(boolean isMicMute) {
        VLog.v(TAG, "isMute = " + isMicMuted + ", isMicMute = " + isMicMute);
        if (isMicMuted != isMicMute) {
            isMicMuted = isMicMute;
            micButton.setImageResource(isMicMute ? R.drawable.player_sel_mic_off : R.drawable.player_sel_mic_on);
        }
    }

    /**
     * Called with isLandscape, so true means landscape. Landscape makes the surface 16:9 at the
     * longer edge and shifts it up when it is taller than the shorter edge. Example: 2340x1080
     * gives height 1316 and a top margin of -236. Portrait sizes both the view and the surface to
     * width by width*9/16.
     */
    private void adjustVideoSize(boolean portraitModel) {
        if (portraitModel) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoView.setLayoutParams(lp);
            SurfaceView surfaceView = videoView.getSurfaceView();
            if (surfaceView != null) {
                // 16:9 surface, shifted up when it is taller than the screen
                int tmpWidth = Math.max(screenMetrics.widthPixels, screenMetrics.heightPixels);
                int tmpHeight = tmpWidth * 9 / 16;
                int tmpScreenHeight = Math.min(screenMetrics.widthPixels, screenMetrics.heightPixels);
                FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(tmpWidth, tmpHeight);
                surfaceViewLayoutParams.topMargin = (tmpHeight > tmpScreenHeight) ?
                        -(tmpHeight - tmpScreenHeight) : 0;
                VLog.v(TAG, "surfaceViewLayoutParams.topMargin = " + surfaceViewLayoutParams.topMargin + ", tmpHeight = " + tmpHeight
                        + ", tmpScreenHeight = " + tmpScreenHeight);
                surfaceView.setLayoutParams(surfaceViewLayoutParams);
            }

        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenMetrics.widthPixels, (screenMetrics.widthPixels * 9) / 16);
            videoView.setLayoutParams(lp);
            SurfaceView surfaceView = videoView.getSurfaceView();
            if (surfaceView != null) {
                FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(lp.width, lp.height);
                surfaceView.setLayoutParams(surfaceViewLayoutParams);
            }
        }
    }

    /**
     * Runs on every resume. The counter restarts only after onStop paused it, so the first resume
     * leaves that to onPrepared.
     */
    private void restoreOnResume() {
        startVideoPlayback();
        registerDevice(device);
        if (shareTimerPaused) {
            shareTimerPaused = false;
            startShareTimeCounter();
        }
    }

    /**
     * Both labels show the same flow string from shareInfo.
     */
    private void refreshFlowUsage() {
        networkFlowText.setText(vodDevice.shareInfo.getFlowUsedStr());
        thisTimeTrafficText.setText(vodDevice.shareInfo.getFlowUsedStr());
    }

    private void showSnapshotFailed() {
        captureImage.setImageBitmap(null);
        captureImage.setVisibility(View.GONE);
        downProgress.setVisibility(View.GONE);
        downCover.setVisibility(View.GONE);
        ToastUtils.show(R.string.snapshot_failed);
    }

    /**
     * Makes a square thumbnail using capture_thumb_width for both sides, hands the file to the
     * media scan manager, and stores the path in the tag for clicks. It cancels the 20-second
     * timeout and hides the thumbnail 5 s later.
     */
    private void showCapture(String imgPath) {
        Bitmap bitmap = ImgUtils.getImageThumbnail(imgPath,
                getResources().getDimensionPixelSize(R.dimen.capture_thumb_width),
                getResources().getDimensionPixelSize(R.dimen.capture_thumb_width));
        captureImage.setImageBitmap(bitmap);
        AppServices.getInstance().mediaScanManager.saveMediaFile(new File(imgPath), false, device);
        captureImage.setTag(imgPath);
        downProgress.setVisibility(View.GONE);
        downCover.setVisibility(View.GONE);
        handler.removeMessages(7);
        handler.sendEmptyMessageDelayed(6, 5000);
    }

    /**
     * Shows the thumbnail with progress and cover while the capture downloads. Message 7 hides it
     * with a failure toast if showCapture does not arrive within 20 s.
     */
    public void showCaptureThumb(String imgPath) {
        captureImage.setVisibility(View.VISIBLE);
        downProgress.setVisibility(View.VISIBLE);
        downCover.setVisibility(View.VISIBLE);
        captureImage.setTag(imgPath);
        captureImage.setImageUrl(imgPath);
        if (handler != null) {
            handler.sendEmptyMessageDelayed(7, 20000);
        }
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }
}
