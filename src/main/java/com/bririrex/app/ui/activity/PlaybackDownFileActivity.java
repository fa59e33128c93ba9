/*
 * Plays one device recording full screen. It uses a copy already downloaded to the phone when
 * there is one, and streams from the device otherwise. The intent's device and file name pick an
 * entry from the device's file list. resolveFilePath then chooses the local or remote source and
 * sets localFileExists, which refreshControls uses to show either the more menu or the download
 * button and receive-rate readout. The previous and next controls walk that list through
 * findAdjacentFile and repeat the same resolve, play and refresh steps. onStop saves the progress
 * time and onResume replays from it, while releaseResources undoes the listeners registered in
 * initListener and loadIntentData.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.bririrex.app.ui.widget.VVideoView;

import app.security.PlaybackListener;

import app.core.AppServices;

import app.device.Device;

import dialog.DialogFactory;
import dialog.InfoDialog;

import app.download2.DeviceDownloadManager;

import app.sport.SportFileUtils;

import app.ui3.WeakOwnerHandler;

import app.media.VideoItem;

import app.device4.VNetworkInfo;

import app.device3.DataListener;
import app.device3.PhoneManager;

import app.playback.DevFileInfo;

import app.player.AbsMediaPlayer;

import app.controls.PlayerControlsView;

import app.livevideo.EventListener;
import app.livevideo.ThumbCache;

import app.status.StorageManager;

import app.welneria.ScreenUtils;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

/**
 * 视频回放界面（优先播放已下载到本地的文件）
 */
public class PlaybackDownFileActivity extends AbsActionbarActivity implements PlaybackListener,
        View.OnClickListener {
    private static final String TAG = "PlaybackDownFileActivity";
    private PlaySurfaceView playSurfaceView;
    private ImageView h265WarnIcon;
    private TextView h265Text;
    private MediaCtrlLineLayouter ctrlLayouter;
    private PlayerControlsView controlsView;
    private View controllerView;

    /**
     * Shared event source. weakHandler is added to it in initListener and removed in
     * releaseResources.
     */
    private EventHandler eventHandler;

    private PopupWindow h265Popup;
    private PopupWindow moreMenuPopup;
    /**
     * Set when the user closes the H.265 popup from its icon. While it is true, showH265Warn
     * returns without showing anything, and the next tap on the icon clears it.
     */
    private boolean h265WarnDismissed = false;
    private Device device;
    private String coverUrl;

    /**
     * Read from the intent. It is cleared on the first move to a later entry, and that move also
     * posts a playback list refresh.
     */
    private boolean newestPlayback;
    private List<DevFileInfo> playbackList;
    private DevFileInfo currentFile;

    /**
     * onStop sets needResume unless the activity is finishing, and onResume consumes it once to
     * replay from resumePosition. resumePosition holds the controls' progress time at the moment
     * of stopping.
     */
    private boolean needResume;
    private long resumePosition;
    /**
     * True while the controls are in the pending state set by updatePlayState(true). The next
     * load-view or pause tap clears it.
     */
    private boolean pendingControls;

    /**
     * Receive byte counter and wall-clock time of the previous rate sample. Both are rewritten on
     * the timer thread at every tick.
     */
    private long lastRxBytes;
    private long lastRxTime;
    private VTimer rateTimer;
    private boolean jumpingToCrop;
    /**
     * resolveFilePath writes these for the file it has just resolved, and refreshControls plus the
     * share, crop and delete actions read them. videoDuration keeps its previous value when no
     * media record matches the path, and it is not touched for remote files.
     */
    private boolean localFileExists;
    private String localFilePath;
    private long videoDuration;
    /**
     * Written on the timer thread and read inside the runnable posted to the UI thread.
     */
    private String speedText;
    private DataListener dataListener;

    /**
     * Message id 265 from the shared EventHandler switches the controls to the pending state with
     * the play icon.
     */
    private WeakOwnerHandler<PlaybackDownFileActivity> weakHandler = new WeakOwnerHandler<PlaybackDownFileActivity>(
            this) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 265) {
                updatePlayState(true);
            }
        }
    };

    private PlaySurfaceView.PlayClickListener playClickListener = new PlaySurfaceView.PlayClickListener() {
        @Override
        public void onParentClick(View v, PlaySurfaceView playView) {
            // A tap on the surface toggles the controls and also closes the more menu.
            if (controlsView.isShowing()) {
                controlsView.hide();
            } else {
                controlsView.show();
            }
            dismissMoreMenu();
        }

        @Override
        public void onLoadViewClick(View v, PlaySurfaceView playView) {
            // Only syncs the pause icon to the player state, and the pending state counts as
            // playing here. Leaving the pending state also hides the pending display and schedules
            // a controls refresh.
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying() || pendingControls) {
                    controlsView.setPauseIcon(R.drawable.player_sel_slide_pause);
                } else {
                    controlsView.setPauseIcon(R.drawable.player_sel_slide_play);
                }
            }
            if (pendingControls) {
                pendingControls = false;
                controlsView.setPendingShow(false);
                controlsView.scheduleRefresh();
            }
        }

        @Override
        public void onPauseClick(View v, PlaySurfaceView playView) {
            // Unlike the controls' own pause button, this only mirrors the player's state in the
            // icon and never toggles playback.
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    controlsView.setPauseIcon(R.drawable.player_sel_slide_pause);
                } else {
                    controlsView.setPauseIcon(R.drawable.player_sel_slide_play);
                }
            }
        }
    };

    private PlayerControlsView.PlaybackListener playbackListener = new PlayerControlsView.PlaybackListener() {
        @Override
        public void onNextClick(View v, VVideoView videoView) {
            // Moves to the entry before the current one in the device list (direction 4). Example:
            // with list [A, B, C] and B playing, A is played; with A playing, a toast appears and
            // nothing changes.
            if (currentFile == null) {
                VLog.v(TAG, "current playback file is null");
                return;
            }

            DevFileInfo file = findAdjacentFile(currentFile.name, 4);
            if (file == null) {
                ToastUtils.showLong(getString(R.string.playback_video_empty));
                return;
            }
            currentFile = file;
            // The cover URL and play source follow the new file. resolveFilePath runs before
            // refreshControls so the local or remote flag it sets decides which controls appear.
            // The H.265 hint and pause icon are then reset for the new file.
            coverUrl = device.buildUrl(FileUtils.getFileNameNoEx(currentFile.name) + "_T.jpg");
            playFile(resolveFilePath(currentFile.name));
            refreshControls();
            updateH265Warn();
            updatePlayState(false);
        }

        @Override
        public void onPauseClick(View v, VVideoView videoView) {
            // Toggles playback and shows the icon for what the next tap will do: a paused player
            // shows play, a playing one shows pause.
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    controlsView.setPauseIcon(R.drawable.player_sel_slide_play);
                } else {
                    mediaPlayer.play();
                    controlsView.setPauseIcon(R.drawable.player_sel_slide_pause);
                }
            }
            // A tap on pause ends any pending state and keeps the icon set above.
            if (pendingControls) {
                pendingControls = false;
                controlsView.setPendingShow(false);
            }
        }

        @Override
        public void onBackClick(View v, VVideoView videoView) {
            finish();
        }

        @Override
        public void onLastClick(View v, VVideoView videoView) {
            if (currentFile == null) {
                VLog.v(TAG, "current playback file is null");
                return;
            }

            // Moves to the entry after the current one (direction 8). With [A, B, C] and B
            // playing, C is played; with C playing, a toast appears and nothing changes.
            DevFileInfo file = findAdjacentFile(currentFile.name, 8);
            if (file == null) {
                ToastUtils.showLong(getString(R.string.playback_video_empty));
                return;
            }
            // Runs at most once: the first successful move here clears newestPlayback and posts a
            // playback list refresh for the device.
            if (newestPlayback) {
                newestPlayback = false;
                AppServices.getInstance().mediaScanManager.notifyMessage(197892, device);
            }
            currentFile = file;
            coverUrl = device.buildUrl(FileUtils.getFileNameNoEx(currentFile.name) + "_T.jpg");
            playFile(resolveFilePath(currentFile.name));
            refreshControls();
            updateH265Warn();
            updatePlayState(false);
        }
    };

    private PlayerControlsView.DownloadListener downloadListener = new PlayerControlsView.DownloadListener() {
        @Override
        public void onDownloadClick() {
            if (currentFile == null) {
                return;
            }
            // Opens the crop-download screen for the current file, passing the same device and
            // file extras that loadIntentData reads. It then finishes, so the crop screen replaces
            // this one.
            jumpingToCrop = true;
            Intent intent = new Intent(PlaybackDownFileActivity.this, PlaybackCropDownActivity.class);
            intent.putExtra("extra_uuid", device.devUuid);
            intent.putExtra("extra_bssid", device.bssid);
            intent.putExtra("key_video_cover_url", coverUrl);
            intent.putExtra("key_playback_name", currentFile.name);
            startActivity(intent);
            finish();
        }
    };

    private PlayerControlsView.MenuListener menuListener = new PlayerControlsView.MenuListener() {
        @Override
        public void onShareClick(View v) {
            // Shares the local copy as a file URI together with its recorded duration. The share
            // button sits in the menu that refreshControls shows only when a local copy exists.
            ShareUtils.getInstance().shareWithDuration(PlaybackDownFileActivity.this, false,
                    "", Uri.parse(VideoItem.toFileUri(localFilePath)), videoDuration, ShareUtils.TYPE_VIDEO);
        }

        @Override
        public void onMoreClick(View v) {
            // The more button toggles the menu: a second tap closes the open popup instead of
            // opening another one.
            if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
                dismissMoreMenu();
                return;
            }
            showMoreMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playback_down_file);
        getSupportActionBar().hide();
        // Order matters here. Views must exist before listeners attach, and loadIntentData must
        // set localFileExists before refreshControls reads it. If loadIntentData calls finish(),
        // the later steps still run: refreshControls skips the title when currentFile is null, and
        // attachDownloadListener returns false when device is null.
        initViews();
        initListener();
        loadIntentData();
        refreshControls();
        // Passing a null listener sets the download listener of the device's download manager to
        // null.
        attachDownloadListener(null, false);
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        // True only when a device was found and its devType is 1.
        return device != null && device.devType == 1;
    }

    @Override
    public void onDeviceDisconnected(Device dev) {
        // Disconnects are ignored while finishing and for other devices, with UUIDs compared
        // case-insensitively. For the device being played, a toast with its connect address is
        // shown and the screen closes.
        if (isFinishing()) {
            return;
        }
        if (device == null || !dev.devUuid.equalsIgnoreCase(device.devUuid)) {
            return;
        }
        ToastUtils.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), dev.getConnectAddress()));
        finish();
    }

    @Override
    public void onStop2(Device dev) {

    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The H.265 hint is rebuilt on every resume, so a colorMode updated through msgArrival
        // while the screen was away is reflected here.
        updateH265Warn();
        if (needResume) {
            needResume = false;
            resumePlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When finishing, resources are released here without waiting for onDestroy. Otherwise the
        // controls' progress time is saved so that onResume can replay from that point.
        if (isFinishing()) {
            releaseResources();
            return;
        }
        needResume = true;
        resumePosition = controlsView.getProgressTime();
        VLog.v(TAG, "on Stop save current play time = " + resumePosition);
    }

    @Override
    public boolean msgArrival(int msgId, Object obj) {
        // Message 53252 carries the new colorMode as an Integer. It is stored on the device params
        // and read later by updateH265Warn.
        if (msgId == 53252) {
            VLog.v(TAG, "receive notify h265 setting = " + obj);
            device.params.colorMode = (Integer) obj;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Tapping the H.265 icon toggles its popup. Closing it this way sets h265WarnDismissed, so
        // the delayed popup from updateH265Warn stays hidden until the icon is tapped again.
        if (v.getId() == R.id.iv_playback_h265_warn) {
            if (h265Popup != null && h265Popup.isShowing()) {
                h265WarnDismissed = true;
                dismissH265Popup();
            } else {
                h265WarnDismissed = false;
                showH265Warn();
            }
        } else if (v.getId() == R.id.more_menu_filter_layout) {
            dismissMoreMenu();
            openShareCrop();
        } else if (v.getId() == R.id.more_menu_report_layout) {
            dismissMoreMenu();
            reportVideo();
        } else if (v.getId() == R.id.more_menu_delete_layout) {
            dismissMoreMenu();
            deleteCurrentFile();
        } else if (v.getId() == R.id.root) {
            dismissMoreMenu();
        }
    }

    private void loadIntentData() {
        // Device UUID, BSSID, file name, cover URL and the newest-playback flag all come from the
        // intent. The device is looked up from the UUID and BSSID, and the screen finishes if none
        // matches.
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        String fileName = getIntent().getStringExtra("key_playback_name");
        coverUrl = getIntent().getStringExtra("key_video_cover_url");
        newestPlayback = getIntent().getBooleanExtra("key_newest_playback_file", false);
        device = AppServices.getInstance().deviceManager.findByGroupAndId(uuid, bssid);
        VLog.v(TAG, "device uuid = " + uuid + ", bssid = " + bssid);

        if (device == null) {
            VLog.v(TAG, "device is null");
            finish();
            return;
        }

        if (device != null) {
            // Event type 0 on the device session posts a playback list refresh. releaseResources
            // removes this listener by session id.
            EventListener playbackListener = new EventListener() {
                @Override
                public void onEvent(int eventType, Object data) {
                    if (eventType == 0) {
                        VLog.v(TAG, "notify playback list refresh");
                        AppServices.getInstance().mediaScanManager.notifyMessage(197892, device);
                    }
                }
            };
            AppServices.getInstance().liveVideoService.addListener(device.sessionId, playbackListener);
        }

        // Fetched here only to confirm the list is not empty, since findAdjacentFile fetches it
        // again.
        playbackList = AppServices.getInstance().liveVideoService.getDevVideoFiles(device);
        if (playbackList == null || playbackList.isEmpty()) {
            VLog.v(TAG, "device playback file is empty");
            finish();
            return;
        }

        // Direction 2 returns the entry whose name equals the intent's file name exactly. A
        // missing name shows a toast and closes the screen.
        currentFile = findAdjacentFile(fileName, 2);
        if (currentFile == null) {
            ToastUtils.showLong(getString(R.string.playback_video_empty));
            VLog.v(TAG, "playback file is null");
            finish();
            return;
        }
        // Hardware decoding, pause support and single play without looping are set before the
        // first playFile call.
        playSurfaceView.setPlayCacheBtnBackground(R.drawable.device_sel_play_btn);
        playSurfaceView.setHwDecodeMode(true);
        playSurfaceView.setSupportPause(true);
        playSurfaceView.setPlayLoop(false);
        playFile(resolveFilePath(currentFile.name));
    }

    /**
     * direction: 2 = the named file, 4 = the entry before it, 8 = the entry after it.
     */
    private DevFileInfo findAdjacentFile(String fileName, int direction) {
        // The list is fetched again on every call, so each lookup sees the service's latest list,
        // and names are compared case-sensitively. For direction 4 on the first entry, or
        // direction 8 on the last, the loop keeps searching. A later entry with the same name can
        // then still give a result; otherwise null is returned.
        playbackList = AppServices.getInstance().liveVideoService.getDevVideoFiles(device);
        if (playbackList == null || playbackList.isEmpty()) {
            return null;
        }

        for (int i = 0; i < playbackList.size(); i++) {
            String name = playbackList.get(i).name;
            if (direction == 2) {
                if (!name.equals(fileName)) {
                    continue;
                }
                VLog.v(TAG, "playback file name = " + name);
                return playbackList.get(i);
            } else if (direction == 4) {
                if (!name.equals(fileName)) {
                    continue;
                }
                int targetIndex = i - 1;
                if (targetIndex >= 0) {
                    VLog.v(TAG, "playback file name = " + name);
                    return playbackList.get(targetIndex);
                }
            } else if (direction == 8) {
                if (!name.equals(fileName)) {
                    continue;
                }
                int targetIndex = i + 1;
                if (targetIndex < playbackList.size()) {
                    VLog.v(TAG, "playback file name = " + name);
                    return playbackList.get(targetIndex);
                }
            }
        }
        return null;
    }

    /**
     * Uses the downloaded copy when it exists, otherwise the file's address on the device.
     */
    private String resolveFilePath(String fileName) {
        // The local copy is looked for in the package directory returned for this device with type
        // 1, under exactly the device file's name. If that file exists, its path is returned and
        // its duration is read from the media database. Otherwise device.buildUrl with the same
        // name is returned.
        String path = StorageManager.getPackageDirFor(device, 1) + fileName;
        if (new File(path).exists()) {
            localFileExists = true;
            localFilePath = path;
            VideoItem video = AppServices.getInstance().mediaScanManager.videoDao.findByPath(localFilePath);
            if (video != null) {
                videoDuration = video.duration;
            }
        } else {
            localFileExists = false;
            path = device.buildUrl(fileName);
        }
        return path;
    }

    private void initViews() {
        playSurfaceView = (PlaySurfaceView) findViewById(R.id.play_surface_view);
        h265WarnIcon = (ImageView) findViewById(R.id.iv_playback_h265_warn);
        h265Text = (TextView) findViewById(R.id.tv_playback_h265);
        ctrlLayouter = (MediaCtrlLineLayouter) findViewById(R.id.osd_control_view);
        // The controller layout is added to the OSD layouter before PlayerControlsView is built
        // over it. The controls receive the surface's media player at creation.
        controllerView = View.inflate(this, R.layout.playback_file_down_controller_layout, null);
        ctrlLayouter.addView(controllerView);
        controlsView = new PlayerControlsView(this, playSurfaceView.getMediaPlayer(), ctrlLayouter);
        ctrlLayouter.setSimpleMediaCtrl(controlsView);

        ScreenUtils.setFullScreen(this, true);
    }

    private void initListener() {
        playSurfaceView.setOnPlayClickListener(playClickListener);
        controlsView.setPlaybackListener(playbackListener);
        controlsView.setDownloadListener(downloadListener);
        controlsView.setMenuListener(menuListener);
        h265WarnIcon.setOnClickListener(this);

        // releaseResources undoes each registration made here, so the two lists must change
        // together.
        eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(weakHandler);
        AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
        AppServices.getInstance().liveVideoService.addListener(53252,
                this);
        dataListener = new DataListener() {
            @Override
            public void onEntryUpdate(Device dev) {
                if (isFinishing()) {
                    return;
                }
                VLog.v(TAG, "onCameraWifiConnected initData");
                // When a device status entry updates, the current progress time is captured and
                // playback restarts from it through resumePlayback.
                resumePosition = controlsView.getProgressTime();
                resumePlayback();
            }

            @Override
            public void onStateChanged(boolean linkOn) {

            }

            @Override
            public void onTaskUpdate(VNetworkInfo networkInfo) {

            }
        };
        AppServices.getInstance().phoneManager.statManager.addListener(dataListener);
    }

    private void showH265Warn() {
        // Any open popup is closed first, so repeated calls never stack popups. Nothing new opens
        // while h265WarnDismissed is set.
        dismissH265Popup();
        if (h265WarnDismissed) {
            return;
        }
        View popView = View.inflate(this, R.layout.view_h265_warn_layout, null);
        popView.setBackgroundResource(R.drawable.bg_h265_pop);
        TextView tvH265Setting = popView.findViewById(R.id.tv_h265_setting);
        tvH265Setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissH265Popup();
                // Opens device settings with the H.265 setting flag, the from-camera flag and this
                // device's UUID and BSSID.
                Intent intent = new Intent(PlaybackDownFileActivity.this, DeviceSettingActivity.class);
                intent.putExtra("key_setting_h265", true);
                intent.putExtra("key_is_from_camera", true);
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                startActivity(intent);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popView.setLayoutParams(layoutParams);
        // Both views are measured unconstrained so the popup width is known before the popup
        // exists. The popup is placed with its right edge at the icon's left edge and at the
        // icon's top. Example: an icon at screen x 1800 with a popup width of 600 gives x 1200.
        popView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        h265WarnIcon.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        h265Popup = new PopupWindow(popView, popView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] location = new int[2];
        h265WarnIcon.getLocationOnScreen(location);
        h265Popup.showAtLocation(h265WarnIcon, Gravity.NO_GRAVITY, location[0] - h265Popup.getWidth(), location[1]);
    }

    private void dismissH265Popup() {
        // Both popup helpers dismiss and drop their reference only when the popup is showing, so
        // calling them with nothing open does nothing.
        if (h265Popup != null && h265Popup.isShowing()) {
            h265Popup.dismiss();
            h265Popup = null;
        }
    }

    private void showMoreMenu() {
        View moreMenuView = View.inflate(this, R.layout.player_local_more_menu_layout, null);
        // The menu is measured unconstrained for its width, spans the full height, and drops below
        // the more icon in the controller view. Every item click comes back to this activity's
        // onClick.
        moreMenuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        moreMenuPopup = new PopupWindow(moreMenuView, moreMenuView.getMeasuredWidth(),
                ViewGroup.LayoutParams.MATCH_PARENT);
        moreMenuPopup.showAsDropDown(controllerView.findViewById(R.id.iv_more_menu));
        moreMenuView.setBackgroundColor(ContextCompat.getColor(this, R.color.comm_transparent_00));

        moreMenuView.findViewById(R.id.more_menu_filter_layout).setOnClickListener(this);
        moreMenuView.findViewById(R.id.more_menu_report_layout).setOnClickListener(this);
        moreMenuView.findViewById(R.id.more_menu_delete_layout).setOnClickListener(this);
        moreMenuView.findViewById(R.id.root).setOnClickListener(this);
    }

    private void dismissMoreMenu() {
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
            moreMenuPopup = null;
        }
    }

    private void openShareCrop() {
        // Records an edit-video count, then opens the crop screen with one-element arrays holding
        // the local path and its duration.
        AppServices.getInstance().countTracker.record(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_VIDEO));
        Intent shareIntent = new Intent(this, ShareVideoCropActivity.class);
        shareIntent.putExtra("all_res_list", new String[]{localFilePath});
        shareIntent.putExtra("all_duration_list", new long[]{videoDuration});
        shareIntent.putExtra("is_from_playback", true);
        startActivity(shareIntent);
    }

    private void reportVideo() {

    }

    private void deleteCurrentFile() {
        final String path = localFilePath.replace("file://", "");
        final InfoDialog infoDialog = DialogFactory.createMessageDialog(this,
                getString(R.string.delete_video_confirm));
        infoDialog.cancelable = true;
        infoDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoDialog.dismiss();
                if (AppServices.getInstance().mediaScanManager.deleteVideoItemByPath(path)) {
                    ToastUtils.showShort(R.string.album_msg_all_file_deleted);
                    AppServices.getInstance().mediaScanManager.notifyMessage(197892,
                            device);
                    finish();
                } else {
                    ToastUtils.showShort(R.string.comm_file_del_failed);
                }
            }
        });
        infoDialog.show();
    }

    private void releaseResources() {
        // Runs from onStop when finishing and again from onDestroy. eventHandler and rateTimer are
        // nulled after release, so the second pass skips those steps, and both popups are closed
        // last.
        AppServices.getInstance().deviceManager.removeListener((PlaybackListener) this);
        AppServices.getInstance().phoneManager.statManager.removeListener(dataListener);
        AppServices.getInstance().liveVideoService.removeListener(53252,
                this);
        if (eventHandler != null) {
            eventHandler.removeHandler(weakHandler);
            eventHandler = null;
        }
        if (rateTimer != null) {
            rateTimer.cancel();
            rateTimer = null;
        }
        if (playSurfaceView != null) {
            playSurfaceView.destroy();
        }
        if (controlsView != null) {
            controlsView.unregister();
        }
        if (device != null) {
            AppServices.getInstance().liveVideoService.removeListener(device.sessionId);
        }
        dismissH265Popup();
        dismissMoreMenu();
    }

    private void resumePlayback() {
        VLog.v(TAG, "continuePlayVideo play time = " + resumePosition);
        // Replays the URL currently loaded in the surface from resumePosition. When a player and a
        // URL both exist, option 2 is first set on the player with the same position.
        String url = playSurfaceView.getPlayingUrl();
        AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
        if (mediaPlayer != null && !StringUtils.isEmpty(url)) {
            mediaPlayer.setOption(url, 2, resumePosition);
        }
        playSurfaceView.playVideo(url, resumePosition, null);
    }

    private boolean attachDownloadListener(DeviceDownloadManager.DownloadStateListener listener, boolean overseaDown) {
        // Needs a device that has a root device. Super download is enabled for the root device on
        // a background runnable, and the method does not wait for it.
        if (device == null || device.getRootDevice() == null) {
            return false;
        }
        new VRunnable("setSuperDownloadEnable") {
            @Override
            public void vrun() {
                AppServices.getInstance().deviceManager.setSuperDownload(device.getRootDevice(), true);
            }
        }.start();
        // With overseaDown, thumbnail downloads are cancelled for the root device. For relay
        // devices they are also cancelled for the device itself when its top device is unknown, or
        // for its first child otherwise.
        if (overseaDown) {
            ThumbCache thumbTask = AppServices.getInstance().liveVideoService.getThumbCache(device.getRootDevice());
            if (thumbTask != null) {
                thumbTask.cancelDownload();
            }
            if (device.isRelayDevice()) {
                if (device.getTopDev().isUnknownDevice()) {
                    thumbTask = AppServices.getInstance().liveVideoService.getThumbCache(device);
                } else {
                    thumbTask = AppServices.getInstance().liveVideoService.getThumbCache(device.getFirstChild());
                }
                if (thumbTask != null) {
                    thumbTask.cancelDownload();
                }
            }
        }
        // stopDeviceDownload is called with null for devices that have no relation.
        if (!device.hasRelation()) {
            AppServices.getInstance().mediaScanManager.downloadManager.stopDeviceDownload(null);
        }
        // The given listener goes on the top device's download manager. For relay devices, the
        // listener of a second manager, chosen the same way as above, is cleared. The result is
        // true only when the top device has a manager.
        DeviceDownloadManager task = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(
                device.getTopDev());
        if (task != null) {
            task.setListener(listener);
            if (device.isRelayDevice()) {
                if (device.getTopDev().isUnknownDevice()) {
                    task = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device);
                } else {
                    task = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device.getFirstChild());
                }
                if (task != null) {
                    task.setListener(null);
                }
            }
            return true;
        }
        return false;
    }

    private void playFile(String filePath) {
        // Always starts from position zero; resuming at a saved point goes through resumePlayback
        // instead.
        playSurfaceView.playVideo(filePath, 0L, null);
    }

    private void refreshControls() {
        if (currentFile != null) {
            // The title combines the file's timestamp, parsed from its normalized name and
            // formatted as yyyy-MM-dd HH:mm:ss, with a status string chosen by localFileExists.
            String fileFormatName = SportFileUtils.normalizeFileName(currentFile.name);
            String localTime = TimeUtils.format(SportFileUtils.parseTimestamp(fileFormatName), "yyyy-MM-dd HH:mm:ss", true);
            String status = getString(localFileExists ?
                    R.string.playback_recycle_video : R.string.playback_not_download);
            String info = MessageFormat.format(getString(R.string.playback_title), localTime, status);
            controlsView.setVideoTime(info);
        }
        controlsView.setShowEnabled(true);
        // Local copies get the more menu. Remote streams get the download button and the rate
        // readout instead, and the rate timer is started or stopped to match.
        controlsView.setMenuVisibility(localFileExists ? View.VISIBLE : View.GONE);
        controlsView.setDownloadVisibility(localFileExists ? View.GONE : View.VISIBLE);
        controlsView.setRateVisibility(localFileExists ? View.GONE : View.VISIBLE);
        controlsView.scheduleRefresh();

        toggleRateTimer();
    }

    /**
     * Shows the receive rate while streaming from the device; stopped for local files.
     */
    private void toggleRateTimer() {
        // Local playback cancels any running timer. For remote playback, an already running timer
        // is kept, so repeated refreshes never start a second one.
        if (localFileExists) {
            if (rateTimer != null) {
                rateTimer.cancel();
                rateTimer = null;
            }
            return;
        }
        if (rateTimer != null) {
            return;
        }
        // The baseline is sampled now so the first tick has a previous value to compare with.
        // Ticks start after 500 ms and repeat every 2000 ms.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastRxTime = System.currentTimeMillis();
        rateTimer = new VTimer("rate_timer");
        rateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currentBytes = TrafficStats.getTotalRxBytes();
                long now = System.currentTimeMillis();
                // A zero previous byte count skips the rate for that tick. A non-positive time
                // delta falls back to 2000 ms so the division never divides by zero. Example:
                // 400000 bytes over 2000 ms gives 400000 * 1000 / 2000 = 200000 bytes per second
                // before formatting.
                if (lastRxBytes != 0) {
                    long deltaTime = now - lastRxTime;
                    if (deltaTime <= 0) {
                        deltaTime = 2000;
                    }
                    long deltaBytes = currentBytes - lastRxBytes;
                    long speed = deltaBytes * 1000 / deltaTime;
                    speedText = FileUtils.showFileSize(speed) + "/S";
                }
                lastRxBytes = currentBytes;
                lastRxTime = now;
                // The timer task runs off the UI thread, so the text update is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controlsView.setRateText(speedText);
                    }
                });
            }
        }, 500, 2000);
    }

    private void updatePlayState(boolean pending) {
        // The pending state shows the pending display with the play icon. The non-pending state,
        // used after switching files, shows the pause icon.
        if (pending) {
            pendingControls = true;
            controlsView.setPendingShow(true);
            controlsView.setPauseIcon(R.drawable.player_sel_slide_play);
        } else {
            pendingControls = false;
            controlsView.setPendingShow(false);
            controlsView.setPauseIcon(R.drawable.player_sel_slide_pause);
        }
    }

    private void updateH265Warn() {
        // Everything starts hidden with no popup. A hint appears only when
        // PhoneManager.hardDecodeLevel equals PhoneManager.counter and the current file name is a
        // sport file name.
        h265WarnIcon.setVisibility(View.GONE);
        h265Text.setVisibility(View.GONE);
        dismissH265Popup();

        if (PhoneManager.hardDecodeLevel == PhoneManager.counter && SportFileUtils.isSportFileName(currentFile.name)) {
            // colorMode 1 shows the icon and, one second later if the activity is still shown, the
            // popup. Any other value shows the text label instead.
            if (device.params.colorMode == 1) {
                h265WarnIcon.setVisibility(View.VISIBLE);

                weakHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityShow()) {
                            showH265Warn();
                        }
                    }
                }, 1000);

            } else {
                h265Text.setVisibility(View.VISIBLE);
            }
        } else {
            h265WarnIcon.setVisibility(View.GONE);
            h265Text.setVisibility(View.GONE);
            dismissH265Popup();
        }
    }
}
