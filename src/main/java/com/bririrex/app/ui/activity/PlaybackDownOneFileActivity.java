/*
 * Plays one recorded file from a device's playback list and lets the user download, snapshot,
 * share, crop or delete it. onCreate builds the views, wires the surface, controller, event and
 * download listeners, then resolves the device and file from the intent extras. Each file switch
 * runs resolveLocalPath, which sets localPath, playPath, isLocalFile and duration, then
 * loadPlaybackCover, and then refreshControls, which reads that state. A download goes through the
 * shared download manager; its listener drives the progress dialog and, when data arrives, hands
 * off to FinishDownloadRunnable. Other download work for the device is held back while the screen
 * is open and restored in onDestroy.
 */
package com.bririrex.app.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.OsdController;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.bririrex.app.ui.widget.VVideoView;

import app.security.PlaybackListener;
import app.controls.SnapPlayerControlsView;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import dialog.DialogFactory;
import dialog.InfoDialog;
import dialog.ProgressDialog;
import app.download2.DeviceDownloadManager;
import app.download2.DownloadMgr;
import app.ui3.WeakOwnerHandler;
import app.livevideo.EventListener;
import app.livevideo.ThumbCache;
import app.media.DownloadTask2;
import app.media.MediaItem;
import app.media.VideoItem;
import app.device4.VNetworkInfo;
import app.playback.DevFileInfo;
import app.player.AbsMediaPlayer;
import app.status.StorageManager;
import app.config2.DeviceSupport;
import device.base.DeviceEventHandler;
import app.welneria.ScreenUtils;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;
import app.device3.DataListener;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

public class PlaybackDownOneFileActivity extends AbsActionbarActivity implements PlaybackListener, View.OnClickListener {
    /**
     * Package-visible so FinishDownloadRunnable logs under the same tag.
     */
    static final String TAG = PlaybackDownOneFileActivity.class.getSimpleName();
    private DownloadMgr downloadManager;
    private Device device;
    /**
     * Fetched again from liveVideoService on every findPlaybackFile call, so neighbours are looked
     * up in the device's current list, not in a copy taken at creation.
     */
    private List<DevFileInfo> playbackFileList;
    /**
     * The entry being shown; its name feeds resolveLocalPath and the cover URL, and while it is
     * null the next and previous buttons only log and the cover is not set.
     */
    private DevFileInfo currentFile;

    private PlaySurfaceView playSurfaceView;
    private MediaCtrlLineLayouter mediaCtrlLineLayouter;
    private SnapPlayerControlsView controller;
    private View controllerView;
    /**
     * Set by resolveLocalPath: the on-disk path when the file was downloaded, otherwise the device
     * URL; startDownload and cancelDownload take the file name from it.
     */
    private String localPath;
    /**
     * Written only when the file exists locally, otherwise it keeps its earlier value; share, crop
     * and delete all read it.
     */
    private String playPath;
    /**
     * Decides which controls refreshControls shows: the menu for a local file, the snapshot and
     * download buttons for a remote one.
     */
    private boolean isLocalFile;
    /**
     * Comes from the intent extra and is cleared by the first onLastClick, which is the only step
     * that then sends message 197892.
     */
    private boolean startFromNewest;
    /**
     * Set in onStop when the screen is only hidden and consumed by the next onResume, so
     * resumePlayback is called once per stop.
     */
    private boolean resumeOnStart;
    /**
     * True after setPlayingState(true); the click handlers and startDownload read it to decide
     * whether to reset the controller's pending-show state.
     */
    private boolean pausedByUser;
    /**
     * The controller's progress time saved in onStop and used as the start position by
     * resumePlayback.
     */
    private long savedPlayTime;
    /**
     * Taken from the local video record in resolveLocalPath; it keeps its last value when no
     * record exists and is passed to the share and crop screens.
     */
    private long duration;

    private PopupWindow moreMenuPopup;
    /**
     * Package-visible so FinishDownloadRunnable and its dismiss listener can show the result and
     * clear it; null or not showing means no download dialog is on screen.
     */
    ProgressDialog downloadDialog;

    private EventHandler eventHandler;
    /**
     * Registered with libvlc's EventHandler in initListener and also used for the delayed message
     * from showCaptureThumb; releaseResources unregisters it and drops all pending messages.
     */
    private WeakOwnerHandler<PlaybackDownOneFileActivity> uiHandler = new WeakOwnerHandler<PlaybackDownOneFileActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 265:
                    setPlayingState(true);
                    break;
                // Sent with a 5000 ms delay by showCaptureThumb, so a snapshot thumbnail stays
                // visible for five seconds.
                case 200:
                    // hide the snapshot thumbnail
                    if (snapshotImage != null) {
                        snapshotImage.setImageBitmap(null);
                        snapshotImage.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private PlaySurfaceView.PlayClickListener playClickListener = new PlaySurfaceView.PlayClickListener() {
        @Override
        public void onParentClick(View rootView, PlaySurfaceView playSurface) {
            // A tap on the surface toggles the controller and closes the more menu on every tap,
            // whichever way the toggle went.
            if (controller.isShowing()) {
                controller.hide();
            } else {
                controller.show();
            }
            dismissMoreMenu();
        }

        @Override
        public void onPauseClick(View v, PlaySurfaceView playSurface) {
            // No playback change happens here; the controller icon is only matched to whether the
            // player is now playing.
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if (mediaPlayer == null) {
                return;
            }
            if (mediaPlayer.isPlaying()) {
                controller.setPauseIcon(R.drawable.player_sel_slide_pause);
            } else {
                controller.setPauseIcon(R.drawable.player_sel_slide_play);
            }
        }

        @Override
        public void onLoadViewClick(View v, PlaySurfaceView playSurface) {
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if (mediaPlayer != null) {
                // The pause icon also shows while pausedByUser is set; that flag is then cleared,
                // the controller's pending show dropped and one refresh scheduled.
                if (mediaPlayer.isPlaying() || pausedByUser) {
                    controller.setPauseIcon(R.drawable.player_sel_slide_pause);
                } else {
                    controller.setPauseIcon(R.drawable.player_sel_slide_play);
                }
            }
            if (pausedByUser) {
                pausedByUser = false;
                controller.setPendingShow(false);
                controller.scheduleRefresh();
            }
        }
    };

    private SnapPlayerControlsView.SnapPlaybackListener controllerListener = new SnapPlayerControlsView.SnapPlaybackListener() {
        @Override
        public void onNextClick(View v, VVideoView playSurface) {
            if (currentFile == null) {
                VLog.v(TAG, "current playback file is null");
                return;
            }

            // Type 4 returns the entry at index i-1, so next here means the entry before the
            // current one in the device's list; at the first entry null comes back and a toast
            // shows.
            DevFileInfo find = findPlaybackFile(currentFile.name, 4);
            if (find == null) {
                ToastUtils.showLong(getString(R.string.playback_video_empty));
                return;
            }

            currentFile = find;
            // A switch always runs resolve, cover, refresh and state reset in this order, because
            // refreshControls reads the isLocalFile value that resolveLocalPath has just set.
            loadPlaybackCover(resolveLocalPath(currentFile.name));
            refreshControls();
            setPlayingState(false);
        }

        @Override
        public void onLastClick(View v, VVideoView playSurface) {
            if (currentFile == null) {
                VLog.v(TAG, "current playback file is null");
                return;
            }

            // Type 8 returns index i+1, the entry after the current one; at the end of the list
            // nothing is found and the toast shows.
            DevFileInfo find = findPlaybackFile(currentFile.name, 8);
            if (find == null) {
                ToastUtils.showLong(getString(R.string.playback_video_empty));
                return;
            }

            // Only the first backward step on a screen opened with the newest-file extra sends
            // message 197892 with the device; the flag is cleared so later steps skip it.
            if (startFromNewest) {
                startFromNewest = false;
                AppServices.getInstance().mediaScanManager.notifyMessage(197892,
                        device);
            }

            currentFile = find;
            loadPlaybackCover(resolveLocalPath(currentFile.name));
            refreshControls();
            setPlayingState(false);
        }

        @Override
        public void onPauseClick(View v, VVideoView playSurface) {
            // Unlike the surface handler this one toggles the player itself, then clears
            // pausedByUser so the pending-show state set by setPlayingState(true) does not stay.
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    controller.setPauseIcon(R.drawable.player_sel_slide_play);
                } else {
                    mediaPlayer.play();
                    controller.setPauseIcon(R.drawable.player_sel_slide_pause);
                }
            }

            if (pausedByUser) {
                setPlayingState(false);
            }
        }

        @Override
        public void onBackClick(View v, VVideoView playSurface) {
            finish();
        }
    };

    private SnapPlayerControlsView.SnapListener controllerDownloadListener = new SnapPlayerControlsView.SnapListener() {
        @Override
        public void onDownloadClick() {
            VLog.v(TAG, "onPlaybackDownload");
            controller.hide();
            startDownload();
        }

        @Override
        public void onSnapClick() {
            VLog.v(TAG, "onPlaybackSnap");
            controller.hide();
            takeSnapshot();
        }
    };
    private SnapPlayerControlsView.SnapMenuListener controllerSnapListener = new SnapPlayerControlsView.SnapMenuListener() {
        @Override
        public void onShareClick(View v) {
            // Shares playPath, the last local copy resolved, as a file URI together with its
            // recorded duration.
            ShareUtils.getInstance().shareWithDuration(PlaybackDownOneFileActivity.this, false, "", Uri.parse(VideoItem.toFileUri(playPath)),
                    duration, ShareUtils.TYPE_VIDEO);
        }

        @Override
        public void onMoreClick(View v) {
            // A null or hidden popup counts as closed; dismissMoreMenu nulls the field, so each
            // open builds a new popup.
            if (moreMenuPopup == null || !moreMenuPopup.isShowing()) {
                showMoreMenu();
            } else {
                dismissMoreMenu();
            }
        }
    };

    private DataListener cameraWifiListener;
    private DeviceEventHandler downloadListener;
    private ImageView snapshotImage;
    private boolean debugStats = false;
    private boolean snapshotInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initViews creates the surface, controller and thumbnail view that
        // initListener hooks up, loadPlaybackFile configures the surface and sets device, and
        // pauseOtherResourceDownloading reads that device. When loadPlaybackFile calls finish()
        // the remaining steps still run, and pauseOtherResourceDownloading returns false at once
        // on a null device.
        super.onCreate(savedInstanceState);
        // 声明全屏，关闭状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playback_down_onefile);
        getSupportActionBar().hide();
        initViews();
        initListener();
        loadPlaybackFile();
        refreshControls();
        pauseOtherResourceDownloading(null, false);
        // debugStats is false as declared, so the timer exists only when that field is changed; it
        // then logs decode and output fps every second, after a one-second delay, from the timer's
        // thread.
        if (debugStats) {
            statsTimer = new VTimer("check_frame");
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (playSurfaceView != null && playSurfaceView.getMediaPlayer() != null) {
                        float fpsOutput = playSurfaceView.getMediaPlayer().getOutputFps();
                        float fpsDecode = playSurfaceView.getMediaPlayer().getDecodeFps();
                        VLog.i(TAG, "statistics: fpsDecode=" + fpsDecode + " fpsOutput=" + fpsOutput);
                    }
                }
            }, 1000, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // releaseResources may already have run from onStop on a finishing screen; eventHandler is
        // nulled there, so this second pass skips the EventHandler removal.
        releaseResources();
        super.onDestroy();
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
            VLog.v(TAG, "cancel check timer.");
        }
        // Undoes pauseOtherResourceDownloading, returning early when the top device is missing or
        // not connected.
        restoreOtherResourceDownloading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a stop that was not a finish sets resumeOnStart, so the first onResume after
        // creation does not call resumePlayback.
        if (resumeOnStart) {
            resumeOnStart = false;
            resumePlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A finishing screen releases everything here; a screen only sent to the background keeps
        // its player and records the progress time for the next onResume.
        if (isFinishing()) {
            releaseResources();
        } else {
            resumeOnStart = true;
            savedPlayTime = controller.getProgressTime();
            VLog.v(TAG, "on Stop save current play time = " + savedPlayTime);
        }
    }

    private void releaseResources() {
        // Undoes the registrations made in initListener, destroys the surface and unregisters the
        // controller; the playback-list listener is removed by the device's session id.
        AppServices.getInstance().deviceManager.removeListener((PlaybackListener) this);
        AppServices.getInstance().phoneManager.statManager.removeListener(cameraWifiListener);
        if (eventHandler != null) {
            eventHandler.removeHandler(uiHandler);
            eventHandler = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (playSurfaceView != null) {
            playSurfaceView.destroy();
        }
        OsdController osdController = controller;
        if (osdController != null) {
            osdController.unregister();
        }
        if (device != null) {
            AppServices.getInstance().liveVideoService.removeListener(device.sessionId);
        }
        downloadManager.unregisterListener(downloadListener);
        dismissMoreMenu();
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        // Only devices with connectMode 1 ask the base activity to restore their Wi-Fi.
        return device != null && device.connectMode == 1;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.more_menu_filter_layout) {
            dismissMoreMenu();
            openShareCrop();
        } else if (v.getId() == R.id.more_menu_report_layout) {
            dismissMoreMenu();
            reportFile();
        } else if (v.getId() == R.id.more_menu_delete_layout) {
            dismissMoreMenu();
            confirmDeleteFile();
        } else if (v.getId() == R.id.root) {
            dismissMoreMenu();
        } else if (v.getId() == R.id.sanpshot_img_show) {
            // The tag is the snapshot path stored by showCaptureThumb, opened as a one-image pager
            // at position 0.
            String path = (String) v.getTag();
            Intent intent = new Intent(this, ImagePagerActivity.class);
            intent.putExtra("imgs_extr", new String[]{path});
            intent.putExtra("img_pos", 0);
            startActivity(intent);
        }
    }

    private void initListener() {
        // Fetched first because the download listener registered at the end of this method uses
        // it, and releaseResources unregisters from it.
        downloadManager = AppServices.getInstance().mediaScanManager.downloadManager;
        playSurfaceView.setOnPlayClickListener(playClickListener);

        controller.setPlaybackListener(controllerListener);
        controller.setSnapListener(controllerDownloadListener);
        controller.setMenuListener(controllerSnapListener);
        eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(uiHandler);

        AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
        snapshotImage.setOnClickListener(this);

        cameraWifiListener = new DataListener() {
            @Override
            public void onEntryUpdate(Device device1) {
                if (isFinishing()) {
                    return;
                }
                VLog.v(TAG, "onCameraWifiConnected initData");
                resumePlayback();
            }

            @Override
            public void onStateChanged(boolean isAllFinish) {
            }

            @Override
            public void onTaskUpdate(VNetworkInfo info) {
            }
        };
        AppServices.getInstance().phoneManager.statManager.addListener(cameraWifiListener);

        // Registered only when a device is already known; the listener forwards event 0 as message
        // 197892 for this device.
        if (device != null) {
            EventListener eventListener = new EventListener() {
                @Override
                public void onEvent(int eventId, Object obj) {
                    if (eventId == 0) {
                        VLog.v(TAG, "notify playback list refresh");
                        AppServices.getInstance().mediaScanManager.notifyMessage(197892,
                                device);
                    }
                }
            };
            AppServices.getInstance().liveVideoService.addListener(device.sessionId, eventListener);
        }

        downloadListener = new DeviceEventHandler() {
            @Override
            public void onOpen(DownloadTask2 downloadTask) {
                // Every callback returns at once for a silent task, so such tasks never show
                // toasts or touch the dialog.
                if (downloadTask.isSilent()) return;
                ToastUtils.showShort(MessageFormat.format(PlaybackDownOneFileActivity.this.getString(R.string.download_msg_cancel_down_success), FileUtils.getFileName(downloadTask.path)));
            }

            @Override
            public void onStatus(DownloadTask2 T) {
            }

            @Override
            public void onClose(DownloadTask2 downloadTask) {
                if (downloadTask.isSilent()) return;
                // The dialog is dismissed through a posted runnable, and the toast names the file
                // taken from the task's path.
                dismissDownloadDialog();
                ToastUtils.showShort(MessageFormat.format(PlaybackDownOneFileActivity.this.getString(R.string.download_msg_fiel_down_error), FileUtils.getFileName(downloadTask.path)));
            }

            @Override
            public void onError(DownloadTask2 downloadTask) {
                if (downloadTask.isSilent()) return;
                // onError feeds the task's progress value to the dialog, through a post to the
                // global UI handler.
                updateDownloadProgress(downloadTask.getProgress());
            }

            @Override
            public void onData(DownloadTask2 downloadTask) {
                if (downloadTask.isSilent()) return;
                // Data arrival is handled as completion: onStart2 updates the stored record and
                // posts the finish handling.
                onStart2(downloadTask);
            }
        };
        downloadManager.registerListener(downloadListener);
    }

    private void onStart2(DownloadTask2 downloadTask2) {
        // The record gets downState 4 and, for models DeviceSupport always accepts, supported =
        // true, and is saved before FinishDownloadRunnable is posted, so the record changes even
        // when that runnable later returns early on a finishing screen; with no record for the
        // path only the post happens.
        VideoItem videoItem = AppServices.getInstance().mediaScanManager.videoDao.findByPath(downloadTask2.path);
        if (videoItem != null) {
            videoItem.downState = 4;
            if (device != null && DeviceSupport.isAlwaysSupported(device.model)) {
                videoItem.supported = true;
            }
            AppServices.getInstance().mediaScanManager.videoDao.update(videoItem);
        }
        VApplication.getApplication().globalUiHanlder.post(new FinishDownloadRunnable(this, downloadTask2));
    }

    private void initViews() {
        // The controller layout is inflated without a parent and added to the control line, and
        // the controller is built over the surface's player as it exists at this point.
        playSurfaceView = findViewById(R.id.play_surface_view);
        mediaCtrlLineLayouter = findViewById(R.id.osd_control_view);
        snapshotImage = findViewById(R.id.sanpshot_img_show);
        controllerView = View.inflate(this, R.layout.playback_onefile_down_controller_layout, null);
        mediaCtrlLineLayouter.addView(controllerView);
        controller = new SnapPlayerControlsView(this, playSurfaceView.getMediaPlayer(), mediaCtrlLineLayouter);
        mediaCtrlLineLayouter.setSimpleMediaCtrl(controller);
        // Controls start hidden; a tap on the surface shows them.
        controller.hide();
        ScreenUtils.keepScreenOn(this, true);
    }

    private void loadPlaybackFile() {
        // The device is looked up by the uuid and bssid extras; a missing device, an empty file
        // list, or a name not in that list each close the screen, the last one with a toast.
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        String playbackPath = getIntent().getStringExtra("key_playback_name");
        startFromNewest = getIntent().getBooleanExtra("key_newest_playback_file", false);

        device = AppServices.getInstance().deviceManager.findByGroupAndId(uuid, bssid);
        VLog.v(TAG, "device uuid = " + uuid + ", bssid = " + bssid);
        if (device == null) {
            VLog.v(TAG, "device is null");
            finish();
            return;
        }

        playbackFileList = AppServices.getInstance().liveVideoService.getDevVideoFiles(device);
        if (playbackFileList == null || playbackFileList.isEmpty()) {
            VLog.v(TAG, "device playback file is empty");
            finish();
            return;
        }

        currentFile = findPlaybackFile(playbackPath, 2);
        if (currentFile == null) {
            ToastUtils.showLong(getString(R.string.playback_video_empty));
            VLog.v(TAG, "playback file is null");
            finish();
            return;
        }

        // Hardware decoding, pause support and no looping are set before the first playVideo call
        // below.
        playSurfaceView.setPlayCacheBtnBackground(R.drawable.device_sel_play_btn);
        playSurfaceView.setHwDecodeMode(true);
        playSurfaceView.setSupportPause(true);
        playSurfaceView.setPlayLoop(false);

        loadPlaybackCover(resolveLocalPath(currentFile.name));
    }

    // type 2: the named file, 4: the one before it, 8: the one after it
    private DevFileInfo findPlaybackFile(String playbackPath, int type) {
        // Matching is by exact name. When the match sits at the list edge for the requested
        // neighbour the loop goes on, so only a later entry with the same name can still match;
        // otherwise null. Example: list [a, b, c] and name b give a for type 4 and c for type 8,
        // name a with type 4 gives null, and any other type value gives null.
        playbackFileList = AppServices.getInstance().liveVideoService.getDevVideoFiles(device);
        if (playbackFileList == null || playbackFileList.isEmpty()) {
            return null;
        }
        DevFileInfo find = null;

        for (int i = 0; i < playbackFileList.size(); i++) {
            String name = playbackFileList.get(i).name;
            if (type == 2) {
                if (name.equals(playbackPath)) {
                    VLog.v(TAG, "playback file name = " + name);
                    find = playbackFileList.get(i);
                    break;
                }
            } else if (type == 8) {
                if (name.equals(playbackPath)) {
                    int playIndex = i + 1;
                    if (playIndex >= playbackFileList.size()) {
                        continue;
                    }
                    VLog.v(TAG, "playback file name = " + name);
                    find = playbackFileList.get(playIndex);
                    break;
                }
            } else if (type == 4) {
                if (name.equals(playbackPath)) {
                    int playIndex = i - 1;
                    if (playIndex < 0) {
                        continue;
                    }
                    VLog.v(TAG, "playback file name = " + name);
                    find = playbackFileList.get(playIndex);
                    break;
                }
            }
        }

        return find;
    }

    String resolveLocalPath(String playbackPath) {
        // Sets localPath, isLocalFile and, for a downloaded file, playPath and duration, so it
        // must run before refreshControls or any action that reads them. Example: if the package
        // dir is /d/ and the name is v.mp4, the result is /d/v.mp4 when that file exists, else
        // device.buildUrl("v.mp4").
        localPath = StorageManager.getPackageDirFor(device, 1) + playbackPath;
        if (new File(localPath).exists()) {
            isLocalFile = true;
            playPath = localPath;
            VideoItem videoItem = AppServices.getInstance().mediaScanManager.videoDao.findByPath(playPath);
            if (videoItem != null) {
                duration = videoItem.duration;
            }
        } else {
            isLocalFile = false;
            localPath = device.buildUrl(playbackPath);
        }
        return localPath;
    }

    void loadPlaybackCover(String playUrl) {
        // Starts the surface at position 0 with the given path or URL, then sets the thumbnail
        // cover for currentFile.
        playSurfaceView.playVideo(playUrl, 0L, null);
        updatePlaybackCover(true);
    }

    final void refreshControls() {
        // Called after each resolveLocalPath; local files get the menu, remote files the snapshot
        // and download buttons, and the controller then schedules its refresh.
        controller.setShowEnabled(true);

        controller.setMenuVisibility(isLocalFile ? View.VISIBLE : View.GONE);
        controller.setSnapDownVisibility(isLocalFile ? View.GONE : View.VISIBLE);
        controller.scheduleRefresh();
    }

    private void resumePlayback() {
        // doBackground waits 200 ms; doPost then sets option 2 with savedPlayTime for the
        // surface's current URL, when a player and URL exist, and plays that URL from
        // savedPlayTime.
        new VTask<Object, Object>() {
            @Override
            protected Object doBackground(Object params) {
                // short delay before continuing playback
                VThreadUtil.sleep(200);
                return null;
            }

            @Override
            protected void doPost(Object result) {
                VLog.v(TAG, "continuePlayVideo play time = " + savedPlayTime);
                String videoUrl = playSurfaceView.getPlayingUrl();
                AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
                if (mediaPlayer != null && !StringUtils.isEmpty(videoUrl)) {
                    mediaPlayer.setOption(videoUrl, 2, savedPlayTime);
                }
                updatePlaybackCover(true);
                playSurfaceView.playVideo(videoUrl, savedPlayTime, null);
            }
        };
    }

    private void updatePlaybackCover(boolean isInitCover) {
        if (isInitCover && currentFile != null) {
            String url = "http://" + device.ipAddr + "/" + FileUtils.getFileNameNoEx(currentFile.name) + "_T.jpg";
            playSurfaceView.setPlaybackCover(url, isInitCover);
            VLog.v(TAG, "cover path = " + url);
        }
    }

    void setPlayingState(boolean playing) {
        // true marks pausedByUser, sets the controller's pending show and shows the play icon;
        // false clears both and shows the pause icon.
        if (playing) {
            pausedByUser = true;
            controller.setPendingShow(true);
            controller.setPauseIcon(R.drawable.player_sel_slide_play);
        } else {
            pausedByUser = false;
            controller.setPendingShow(false);
            controller.setPauseIcon(R.drawable.player_sel_slide_pause);
        }
    }

    private void dismissMoreMenu() {
        // Nulling after dismiss lets onMoreClick treat the menu as closed and build a fresh one.
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
            moreMenuPopup = null;
        }
    }

    private void showMoreMenu() {
        View menuView = View.inflate(this, R.layout.player_local_more_menu_layout, null);
        // Measured with UNSPECIFIED to get the content width for the popup, whose height fills the
        // parent.
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        moreMenuPopup = new PopupWindow(menuView, menuView.getMeasuredWidth(),
                ViewGroup.LayoutParams.MATCH_PARENT);
        moreMenuPopup.showAsDropDown(controllerView.findViewById(R.id.iv_more_menu));
        menuView.setBackgroundColor(ContextCompat.getColor(this, R.color.comm_transparent_00));
        menuView.findViewById(R.id.more_menu_filter_layout).setOnClickListener(this);
        menuView.findViewById(R.id.more_menu_report_layout).setOnClickListener(this);
        menuView.findViewById(R.id.more_menu_delete_layout).setOnClickListener(this);
        menuView.findViewById(R.id.root).setOnClickListener(this);

        // The report row is always hidden; the filter row shows only when AppConfig enables
        // filters.
        menuView.findViewById(R.id.more_menu_report_layout).setVisibility(View.GONE);
        if (!AppConfig.isFilterEnabled()) {
            menuView.findViewById(R.id.more_menu_filter_layout).setVisibility(View.GONE);
        }
    }

    private void openShareCrop() {
        // Passes playPath and duration as one-element arrays to the crop screen, flagged as coming
        // from playback.
        Intent intent = new Intent(this, ShareVideoCropActivity.class);
        intent.putExtra("all_res_list", new String[]{playPath});
        intent.putExtra("all_duration_list", new long[]{duration});
        intent.putExtra("is_from_playback", true);
        startActivity(intent);
    }

    private void reportFile() {
    }

    private void takeSnapshot() {
        // The flag blocks a second snapshot until onPostExecute clears it, whichever result came
        // back.
        if (snapshotInProgress) {
            ToastUtils.showLong("截图中，请稍后...");
            return;
        }
        snapshotInProgress = true;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            String path = "";
            // These field initializers run when the task is built on the UI thread: with an
            // unknown top device the snapshot is saved under this device with prefix B_, otherwise
            // under the top device with prefix A_.
            Device device = PlaybackDownOneFileActivity.this.device.getTopDev().isUnknownDevice() ? PlaybackDownOneFileActivity.this.device : PlaybackDownOneFileActivity.this.device.getTopDev();
            String prefix = PlaybackDownOneFileActivity.this.device.getTopDev().isUnknownDevice() ? "B_" : "A_";

            @Override
            protected Integer doInBackground(Object... params) {
                // Uses the path set in onPreExecute; a false result or a missing file returns -1,
                // otherwise the file is saved through mediaScanManager under the chosen device and
                // 0 is returned.
                boolean rstSnap = playSurfaceView.getMediaPlayer().snapshot(path);
                File file = new File(path);
                VLog.v(TAG, "snapshot:rst=" + rstSnap + "," + path + ",downedFile.exists()" + file.exists());
                if (!rstSnap || !file.exists()) {
                    return -1;
                }
                AppServices.getInstance().mediaScanManager.saveMediaFile(file, false,
                        device);
                return 0;
            }

            @Override
            protected void onPostExecute(Integer rst) {
                snapshotInProgress = false;
                if (rst != 0) {
                    ToastUtils.showLong(R.string.snap_plabck_fail);
                } else {
                    showCaptureThumb(path);
                }
            }

            @Override
            protected void onPreExecute() {
                // Built on the UI thread from the package dir for type 0, the prefix, a
                // yyyyMMddHHmmss timestamp and .jpg.
                path = StorageManager.getPackageDirFor(device, 0) + prefix
                        + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
            }
        });
    }

    private void confirmDeleteFile() {
        final String path = playPath.replace("file://", "");
        final InfoDialog dialog = DialogFactory.createMessageDialog(PlaybackDownOneFileActivity.this, getString(R.string.delete_video_confirm));
        dialog.cancelable = true;
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (AppServices.getInstance().mediaScanManager.deleteVideoItemByPath(path)) {
                    ToastUtils.showShortRes(R.string.album_msg_all_file_deleted);
                    AppServices.getInstance().mediaScanManager.notifyMessage(197892,
                            device);
                    finish();
                } else {
                    ToastUtils.showShortRes(R.string.comm_file_del_failed);
                }
            }
        });
        dialog.show();
    }

    private VTimer statsTimer;

    private void startDownload() {
        // Stops playback and clears pausedByUser, opens the dialog before queueing so progress
        // callbacks find a dialog to update, then asks the manager to resume a one-item list built
        // from the file name of localPath.
        VLog.v(TAG, "download:" + localPath);
        AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            controller.setPauseIcon(R.drawable.player_sel_slide_play);
        }

        if (pausedByUser) {
            setPlayingState(false);
        }
        showDownloadDialog();
        List<MediaItem> downloadList = new ArrayList<>(1);
        MediaItem item = new VideoItem(FileUtils.getFileName(localPath), device);
        item.fromPlayback = true;
        // Queued with downState 3; onStart2 later writes 4 to the stored record.
        item.downState = 3;
        item.singleDownload = true;
        VLog.v(TAG, "video = " + item);
        downloadList.add(item);
        downloadManager.resumeTasks(downloadList);
    }

    private void cancelDownload() {
        // Builds a matching item by file name, asks the manager to pause it and closes the dialog
        // directly; both the dialog's close callback and the back key call it.
        List<MediaItem> cancelDownList = new ArrayList<>(1);
        MediaItem item = new VideoItem(FileUtils.getFileName(localPath), device);
        item.fromPlayback = true;
        cancelDownList.add(item);
        downloadManager.pauseTasks(cancelDownList);
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }

    private void updateDownloadProgress(final int progress) {
        // The dialog is checked when the post runs, not when it is made, because it may have been
        // dismissed in between; then the progress is dropped.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                if (downloadDialog == null || !downloadDialog.isShowing()) {
                    return;
                }
                downloadDialog.setProgress(progress,
                        MessageFormat.format(getString(R.string.operate_file_percent), progress));
            }
        });
    }

    private void dismissDownloadDialog() {
        // Also nulls downloadDialog, so FinishDownloadRunnable later takes its no-dialog path.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                if (downloadDialog == null || !downloadDialog.isShowing()) {
                    return;
                }
                downloadDialog.dismiss();
                downloadDialog = null;
            }
        });
    }

    private void showDownloadDialog() {
        // Each call builds a new dialog and replaces the reference; the title starts at 0 percent
        // with a maximum of 100.
        downloadDialog = new ProgressDialog(PlaybackDownOneFileActivity.this);
        downloadDialog.setCloseVisible(true);
        downloadDialog.setMax(100);
        downloadDialog.setTitle(MessageFormat.format(getString(R.string.operate_file_percent), 0));
        downloadDialog.setDesc(MessageFormat.format(getString(R.string.dialog_operate_file_des), getString(R.string.dialog_operate_file_download)));
        downloadDialog.setCallback(new VCallBack() {
            @Override
            public Object callBack(Object param) {
                cancelDownload();
                return null;
            }
        });
        downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back cancels the download and returns false, so the dialog still handles the key
                // itself.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelDownload();
                }
                return false;
            }
        });
        downloadDialog.show();
    }

    // 暂停其他资源的下载
    private boolean pauseOtherResourceDownloading(DeviceDownloadManager.DownloadStateListener callback, boolean pauseThumb) {
        // Returns false without a top device or without a download manager for it. A helper thread
        // turns super download on for the top device, and with pauseThumb the thumbnail fetches
        // for the top and paired devices stop. onCreate passes null and false, so only the
        // super-download switch, the standalone stop and the listener setting apply.
        if (device == null || device.getTopDev() == null) {
            return false;
        }
        new VRunnable("setSuperDownloadEnable") {
            @Override
            public void vrun() {
                AppServices.getInstance().deviceManager.setSuperDownload(device.getTopDev(), true);
            }
        }.start();
        if (pauseThumb) {
            ThumbCache thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device.getTopDev());
            if (thumbCache != null) {
                thumbCache.cancelDownload();
            }
            if (device.hasRelation()) {
                // The paired device is this device when the top device is unknown, otherwise the
                // top device's first child; the restore path picks it the same way.
                ThumbCache pairThumbCache;
                if (device.getTopDev().isUnknownDevice()) {
                    pairThumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device);
                } else {
                    pairThumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device.getFirstChild());
                }
                if (pairThumbCache != null) {
                    pairThumbCache.cancelDownload();
                }
            }
        }
        // For standalone devices every queued download is paused, not only this device's.
        if (!device.hasRelation()) {
            AppServices.getInstance().mediaScanManager.downloadManager.stopDeviceDownload(null);
        }
        DeviceDownloadManager wifiDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device.getTopDev());
        if (wifiDownloadMgr == null) {
            return false;
        }
        // The top device's manager gets the given callback, while the paired manager's listener is
        // cleared.
        wifiDownloadMgr.setListener(callback);
        if (device.hasRelation()) {
            DeviceDownloadManager apDownloadMgr;
            if (device.getTopDev().isUnknownDevice()) {
                apDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device);
            } else {
                apDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device.getFirstChild());
            }
            if (apDownloadMgr != null) {
                apDownloadMgr.setListener(null);
            }
        }
        return true;
    }

    // 恢复其他资源的下载
    private void restoreOtherResourceDownloading() {
        if (device == null || device.getTopDev() == null) {
            return;
        }
        // Nothing is restored while the top device is not connected.
        if (!device.getTopDev().isConnected) {
            VLog.v(TAG, "!dev.isConnected return.");
            return;
        }
        String tag = TAG;
        // Super download is switched off on a separate thread, mirroring the pause path.
        new VRunnable("setSuperDownloadEnable:" + tag) {
            @Override
            public void vrun() {
                AppServices.getInstance().deviceManager.setSuperDownload(device.getTopDev(), false);
            }
        }.start();
        DeviceDownloadManager wifiDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device.getTopDev());
        if (wifiDownloadMgr != null) {
            wifiDownloadMgr.clearListener();
        }
        // Only for top devices with autoDown set: the top and paired managers are stopped, and
        // without a pairing isDeviceDownloading(null) is called inside a try so an exception is
        // only logged.
        if (device.getTopDev().autoDown && wifiDownloadMgr != null) {
            wifiDownloadMgr.stop();
            if (device.hasRelation()) {
                DeviceDownloadManager apDownloadMgr = null;
                if (device.getTopDev().isUnknownDevice()) {
                    apDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device);
                } else {
                    apDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device.getFirstChild());
                }
                if (apDownloadMgr != null) {
                    apDownloadMgr.stop();
                }
            } else {
                VLog.i(tag, "deviceDownloadMgr==null restart all");
                try {
                    AppServices.getInstance().mediaScanManager.downloadManager.isDeviceDownloading((Device) null);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
            }
        }
        // Thumbnail tasks restart for the top device and, with a pairing, for the paired device
        // chosen as in the pause path.
        ThumbCache uThumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device.getTopDev());
        if (uThumbCache != null) {
            uThumbCache.startDownloadThumbTask(device.getTopDev());
        }
        if (device.hasRelation()) {
            ThumbCache oThumbCache;
            Device restoreO;
            if (device.getTopDev().isUnknownDevice()) {
                oThumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device);
                restoreO = device;
            } else {
                oThumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device.getFirstChild());
                restoreO = device.getFirstChild();
            }
            if (oThumbCache != null) {
                oThumbCache.startDownloadThumbTask(restoreO);
            }
        }
    }

    @Override
    public void onDeviceDisconnected(Device device) {
        if (isFinishing()) {
            return;
        }
        // Only a disconnect of this screen's device, matched by bssid ignoring case, shows a toast
        // with its name and closes the screen.
        if (this.device != null && device.bssid.equalsIgnoreCase(this.device.bssid)) {
            ToastUtils.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getShowName()));
            finish();
        }
    }

    @Override
    public void onStop2(Device device) {
    }

    public void showCaptureThumb(String path) {
        // The path kept as the tag lets a tap open the full image; the thumbnail is decoded at
        // capture_thumb_width for both sides and hidden again by message 200 after 5000 ms.
        snapshotImage.setVisibility(View.VISIBLE);
        snapshotImage.setTag(path);
        snapshotImage.setImageBitmap(ImgUtils.getImageThumbnail(path,
                getResources().getDimensionPixelSize(R.dimen.capture_thumb_width),
                getResources().getDimensionPixelSize(R.dimen.capture_thumb_width)));
        if (uiHandler != null) {
            uiHandler.sendEmptyMessageDelayed(200, 5000L);
        }
    }
}
