/*
 * Downloads a recorded video from a connected device while playing it, lets the user stop the
 * download early to keep a shorter clip, and then saves that clip to the local album and plays it
 * back. The download is driven through the play surface's proxy downloader, and a one-second
 * MSG_DOWN_REFRESH tick updates progress, speed, clip length and the finish button. The field
 * downloadState is shared by every path and decides whether messages, disconnects, the home key
 * and onFinish close the screen, save the file or switch to local playback. Saving happens on a
 * background thread, which renames the downloaded file into the album, records it in the video
 * database and then posts the downloaded-state UI back to the main thread. Other device traffic
 * (thumbnail streams and background downloads) is paused when the download starts and restored
 * when the activity releases its resources.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.ui.widget.PlaySurfaceView;

import app.media.VideoItem;
import media.cache.ProxyDownloader;
import app.security.PlaybackListener;
import app.config2.DeviceSupport;
import app.core.AppServices;
import app.device.Device;
import dialog.DialogFactory;
import dialog.DialogUtils;
import dialog.InfoDialog;
import app.download2.DeviceDownloadManager;
import app.ui3.WeakOwnerHandler;
import app.livevideo.ThumbCache;
import app.events.VideoOperator;
import app.device3.PhoneManager;
import app.player.AbsMediaPlayer;
import app.playback.DevFileInfo;
import app.sport.SportFileUtils;
import app.status.StorageManager;
import app.welneria.LoginChecker;
import app.welneria.ScreenUtils;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import org.videolan.libvlc.EventHandler;

public class PlaybackCropDownActivity extends AbsActionbarActivity implements View.OnClickListener, PlaybackListener {
    private final static String TAG = PlaybackCropDownActivity.class.getSimpleName();
    private PlaySurfaceView playSurfaceView;
    private Device device;
    /** 播放文件信息 */
    private DevFileInfo playbackFile;
    /** 本地视频路径 */
    private String localFilePath;
    /** 封面下载地址 */
    private String coverUrl;
    /** 下载完成后本地视频的时长 */
    private long videoDuration;
    /** 下载的文件大小 */
    private long downloadSize;
    /** 剪切时长(s) */
    private int cropDuration;
    /** 上一次的下载文件的大小 */
    private long lastDownloadSize;
    /** 文件的总大小 */
    private long totalDownloadSize;
    /** 视频总时长 */
    private long mediaDuration = 0;
    /** 当前播放进度 */
    private long currentPlayTime;
    /**
     * True while the user drags the time SeekBar; updatePlayProgress stops rescheduling itself so
     * the thumb is not pulled back during the drag.
     */
    private boolean isSeeking;
    /**
     * Set in onStop and cleared in onResume, which uses it to restart local playback at
     * currentPlayTime after the app returns from the background.
     */
    private boolean pausedInBackground;
    /**是否需要剪切存储 */
    private boolean needCropSave;
    /**
     * Created by saveCropVideo only when null, and dismissed and set back to null once
     * onFileDownloaded has moved the file into the album.
     */
    private DialogUtils progressDialog;

    /** 当前下载状态 */
    private int downloadState = 2;

    /**
     * Sent by enableFinishButton once the clip reaches 5 seconds, to enable the finish-download
     * button.
     */
    private static final int MSG_FINISH_DOWN = 16;
    /**
     * The one-second download refresh tick handled by onDownloadTick, which reschedules itself.
     */
    private static final int MSG_DOWN_REFRESH = 32;
    /**
     * Sent once by checkNearDone or updateStall to save the clip automatically when the download
     * is both near done and stalled.
     */
    private static final int MSG_SAVE_CROP_VIDEO = 128;

    /**
     * Shared player event source; the handler is added in initListener and removed in
     * releaseResources so no player events reach a destroyed activity.
     */
    private EventHandler eventHandler;

    /** 用于检查下载是否接近完成 */
    private int nearDoneCount = 0;
    /**
     * Set after 10 consecutive ticks at 98 percent or more; combined with stalledFlag it triggers
     * the automatic save.
     */
    private boolean nearDoneFlag = false;
    /** 用于检查下载是否停滞 */
    private int stalledCount = 0;
    /**
     * Set after 10 consecutive ticks with no growth in downloadSize; combined with nearDoneFlag it
     * triggers the automatic save.
     */
    private boolean stalledFlag = false;
    /** 是否已触发自动保存 */
    private boolean cropTriggered;
    /**
     * Toggled between -1, 0 and 1 by blinkLight so the downloading light alternates visibility
     * each tick.
     */
    private int blinkCount;
    private TextView cancelButton;
    private TextView titleText;
    private View h265SettingLayout;
    private TextView h265SettingText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgressBar;
    /** 视频时间显示 */
    private SeekBar timeSeekBar;
    private ImageView downloadingLight;
    private TextView downProgressText;
    private TextView downSpeedText;
    private TextView finishDownloadButton;
    private TextView finishDownTipsText;

    /** 下载完成，显示分享，举报，删除 */
    private View downloadedMenu;
    private TextView shareMenuButton;
    private TextView reportMenuButton;
    private TextView deleteMenuButton;

    /**
     * Built in initListener and passed to the play surface so the proxy downloader reports start,
     * progress, finish and errors back into this activity's fields.
     */
    private ProxyDownloader.ProxyDownListener downListener;

    /**
     * Receives both player events from eventHandler and this activity's own tick and save messages
     * on the main thread. Any message arriving while the state equals DOWN_CANCEL closes the
     * screen first; because DOWN_ERROR has the same value 4, a message after a download error also
     * closes it.
     */
    private WeakOwnerHandler<PlaybackCropDownActivity> mMessageHandler = new WeakOwnerHandler<PlaybackCropDownActivity>(this) {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (downloadState == DOWN_CANCEL) {
                finish();
                return;
            }
            switch (msg.what) {
                case UI_REFRESHED_UPDATE:
                    updatePlayProgress();
                    break;
                case UI_REFRESHED_ON_SIZE_CHG:
                case UI_REFRESHED_ON_PLAYING:
                    // Once the local file is playing, start the periodic play-progress refresh.
                    if (downloadState == DOWN_COMPLATE) {
                        mMessageHandler.sendEmptyMessage(UI_REFRESHED_UPDATE);
                    }
                    if (downloadState != DOWN_COMPLATE) {
                        // While still downloading, the first playing event records the full media
                        // length; later events pause playback in the sport download mode so the
                        // player only pulls data and does not advance.
                        if (mediaDuration == 0) {
                            mediaDuration = playSurfaceView.getMediaPlayer().getCurrentPosition();
                        } else if (isDownloading()) {
                            playSurfaceView.getMediaPlayer().pause();
                        }
                    }
                    if (msg.what == UI_REFRESHED_ON_SIZE_CHG) {
                        // On a size change the cover is shown again 200 ms later; showCover itself
                        // skips this while a sport download is in progress.
                        mMessageHandler.sendEmptyMessageDelayed(UI_REFRESHED_SHOW_COVER, 200);
                    }
                    break;
                case MSG_FINISH_DOWN:
                    // 可以结束下载
                    finishDownloadButton.setEnabled(true);
                    finishDownloadButton.setClickable(true);
                    finishDownloadButton.setBackgroundResource(R.drawable.playback_finish_download_sel);
                    break;
                case MSG_DOWN_REFRESH:
                    onDownloadTick();
                    break;
                case MSG_SAVE_CROP_VIDEO:
                    saveCropVideo();
                    break;
                case UI_REFRESHED_PLAY_END:
                    // Stops the refresh loop and pins the SeekBar and time text to the end of the
                    // saved video, since the last scheduled update may have read a position short
                    // of it.
                    mMessageHandler.removeMessages(UI_REFRESHED_UPDATE);
                    if (downloadState == DOWN_COMPLATE) {
                        timeSeekBar.setProgress((int) (videoDuration / 1000));
                        currentTimeText.setText(formatTime(videoDuration));
                    }
                    break;
                case UI_REFRESHED_PLAY_PAUSED:
                    if (downloadState == DOWN_COMPLATE) {
                        mMessageHandler.removeMessages(UI_REFRESHED_UPDATE);
                    }
                    break;
                case UI_REFRESHED_SHOW_COVER:
                    showCover(coverUrl, false);
                    break;
            }
        }
    };

    /**
     * Runs the setup in order: views first, then listeners (which build downListener), then
     * loadIntentData, which needs both and starts the download; the forced cover is shown last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 播放时，不要显示任务栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playback_crop_down);
        getSupportActionBar().hide();
        initViews();
        initListener();
        loadIntentData();
        showCover(coverUrl, true);
    }

    /**
     * Used when a device download manager exists: playback, and with it the proxy download, starts
     * only after the manager reports it is idle, so the device is not serving two downloads at
     * once.
     */
    private DeviceDownloadManager.DownloadStateListener downloadStopListener = new DeviceDownloadManager.DownloadStateListener() {
        @Override
        public void onImageIdle() {
            VLog.v(TAG, "onImageDownloadStop");
        }

        @Override
        public void onVideoIdle() {
            VLog.v(TAG, "onVideoDownloadStop");
        }

        @Override
        public void onDownloadIdle() {
            VLog.v(TAG, "onDownloadStopComplete");
            // Short pause after the idle report before opening the remote file through the proxy.
            VThreadUtil.sleep(100);
            // 开始下载视频
            playVideo(getLocalPath(playbackFile.name), downListener);
        }
    };

    /**
     * Releases players, listeners and paused device traffic before the receiver registered in
     * initListener is unregistered.
     */
    @Override
    protected void onDestroy() {
        // 资源释放
        releaseResources();
        unregisterReceiver(homeKeyReceiver);
        super.onDestroy();
    }

    /** 将毫秒时间戳格式化为 分:秒 格式 */
    @SuppressLint("DefaultLocale")
    private String formatTime(long time) {
        // 转换为秒
        time = Math.abs(time);
        long seconds = time / 1000;
        int sec = (int) (seconds % 60);
        int min = (int) (seconds / 60 % 60);
        return String.format("%02d:%02d", min, sec);
    }

    /*
     * 显示回放的封面
     */
    private void showCover(String path, boolean force) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        if (!force && isDownloading() && downloadState != DOWN_COMPLATE) {
            return;
        }
        String realPath;
        if (new File(path).exists()) {
            realPath = path;
        } else {
            // 从设备获取的封面
            realPath = "http://" + device.ipAddr + "/" + FileUtils.getFileNameNoEx(playbackFile.name) + "_T.jpg";
        }
        playSurfaceView.setPlaybackCover(realPath, force);
        VLog.v(TAG, "cover path = " + path + "\nreal path = " + realPath);
    }

    /**
     * Closes the screen only while the download is unfinished and only for the same device,
     * compared by uuid ignoring case; after completion the saved local file can still be played.
     */
    @Override
    public void onDeviceDisconnected(Device tmpdevice) {
        if (downloadState != DOWN_COMPLATE && !isFinishing() && device != null) {
            if (tmpdevice.devUuid.equalsIgnoreCase(device.devUuid)) {
                ToastUtils.showShort(MessageFormat.format(getString(R.string.device_msg_disconncet), tmpdevice.getShowName()));
                PlaybackCropDownActivity.this.finish();
            }
        }
    }

    @Override
    public void onStop2(Device device1) {

    }

    /*
     * 在设备的回放文件列表中按文件名查找
     */
    private DevFileInfo getDevFileInfo(String playbackName) {
        DevFileInfo devFileInfo = null;
        List<DevFileInfo> devFileInfoList = AppServices.getInstance().liveVideoService.getDevVideoFiles(device);
        if (devFileInfoList != null && !devFileInfoList.isEmpty()) {
            for (DevFileInfo info : devFileInfoList) {
                if (info.name.equals(playbackName)) {
                    devFileInfo = info;
                    break;
                }
            }
        }
        return devFileInfo;
    }

    /**
     * 按照规则来自动生成目标文件名称
     * @param inputFile 输入文件
     * @return 输出生成的目标文件名
     */
    public static String buildCropFileName(String inputFile,long downTimeLength) {
        VLog.v(TAG, "getCropVideoTargetName input:" + inputFile);
        String filename = FileUtils.getFileName(inputFile);
        boolean isSportVideo = false;
        if (SportFileUtils.isSportFileName(filename)) {
            isSportVideo = true;
            // Sport names are normalized before parsing, and the "_H" marker is added back when
            // the new name is built.
            filename = SportFileUtils.normalizeSportFileName(filename);
        }
        String oldFileName=FileUtils.getUrlFileName(filename);
        int index = oldFileName.lastIndexOf("_");
        // 不带时长信息
        if (index == -1) {
            return FileUtils.getFileName(inputFile);
        }
        String str = oldFileName.substring(index + 1);
        if(!StringUtils.isNumbers(str)){
            oldFileName=oldFileName.substring(0,index);
        }
        index = oldFileName.lastIndexOf("_");
        // 不带时长信息
        if (index == -1) {
            return FileUtils.getFileName(inputFile);
        }
        str = oldFileName.substring(index + 1);
        String newName =oldFileName.substring(0,index);
        // 不带时长信息
        if (!StringUtils.isNumbers(str)) {
            return FileUtils.getFileName(inputFile);
        }
        if(isSportVideo){
            newName=newName+"_"+downTimeLength + "_H."+FileUtils.getFileExtension(inputFile);
        }else{
            newName=newName+"_"+downTimeLength + "."+FileUtils.getFileExtension(inputFile);
        }
        return newName;
    }

    /** 找到对应的点播文件对象 */
    private DevFileInfo findPlaybackFile(String playbackName) {
        return getDevFileInfo(playbackName);
    }

    /**
     * Called from downListener.onFinish; the rename, database work and scan run on a new thread,
     * and only the UI switch is posted back to the main thread. Returns silently if the downloaded
     * file is missing.
     */
    private void onFileDownloaded(final String playFile, final String localFile) {
        if (!(new File(localFile).exists())) {
            return;
        }

        AppServices.getInstance().countTracker.recordCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_END));
        VRunnable saveRunnable = new VRunnable("onFinishDown---save") {
            @Override
            public void vrun() {
                try {
                    //保存到相册
                    String currLocalName = FileUtils.getFileName(playFile);
                    // Only a save started by the finish button uses the shortened clip name with
                    // cropDuration; the automatic save keeps the original file name. The flag is
                    // cleared so a later save does not reuse it.
                    if(needCropSave){
                        currLocalName = buildCropFileName(playFile,cropDuration);
                    }
                    needCropSave=false;
                    VideoItem item = new VideoItem(currLocalName, device);
                    File destFile = new File(item.path);
                    File sFile = new File(localFile);
                    int retCount = 0;
                    // The rename is tried once and then up to 3 more times, 200 ms apart, so at
                    // most 4 attempts in about 600 ms.
                    boolean ret = sFile.renameTo(destFile);
                    while (!ret && retCount < 3) {
                        VThreadUtil.sleep(200);
                        retCount++;
                        sFile = new File(localFile);
                        ret = sFile.renameTo(destFile);
                        if (ret) {
                            break;
                        }
                    }
                    if (ret) {
                        // The saved video's real duration replaces the download-time estimate, and
                        // the state becomes complete before the album is notified.
                        videoDuration=VideoOperator.getVideoDuration(item.path);
                        item.downloaded = true;
                        item.duration = videoDuration;
                        localFilePath=item.path;
                        downloadState = DOWN_COMPLATE;
                        // Inserts a new album record or updates the existing one with the same
                        // path, so saving the same name twice does not add a duplicate.
                        if(AppServices.getInstance().mediaScanManager.videoDao.findByPath(item.path)==null){
                            AppServices.getInstance().mediaScanManager.videoDao.insert(item);
                        }else{
                            AppServices.getInstance().mediaScanManager.videoDao.update(item);
                        }
                        AppServices.getInstance().mediaScanManager.videoDao.scanFiles(new String[]{item.path});
                        AppServices.getInstance().mediaScanManager.notifyMsg(MSG_LOCAL_ALBUM_UPDATE,device);
                        // View changes must run on the main thread, so the dialog dismissal and
                        // the switch to local playback are posted there.
                        AppServices.getInstance().handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                showDownloadedState();
                            }
                        });
                        VLog.v(TAG, "download local url = " + localFilePath);
                    } else {
                        VLog.v(TAG, "file copy failed");
                        downloadState = DOWN_ERROR;
                        ToastUtils.showShort(R.string.play_live_crop_down_video_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(saveRunnable).start();
    }

    private void playVideo(String url, ProxyDownloader.ProxyDownListener listener) {
        playVideoAt(url, 0, listener);
    }

    /**
     * In the sport download mode while still downloading, the surface resumes from its own saved
     * position and pause is disabled so the download keeps running; otherwise the file plays
     * normally from seekToMs with pause allowed.
     */
    private void playVideoAt(String url, long seekToMs, ProxyDownloader.ProxyDownListener listener) {
        if (isDownloading() && downloadState == DOWN_STARTED) {
            //激活文件下载
            playSurfaceView.setSupportPause(false);
            playSurfaceView.playVideoAtSavedPosition(url, listener);
        } else {
            playSurfaceView.setSupportPause(true);
            playSurfaceView.playVideo(url, seekToMs, listener);
        }
    }

    // 更新数据区域，在进度更新完成时调用
    private void updateDownloadSpeed() {
        StringBuilder speedString = new StringBuilder();
        String speedFileSize = FileUtils.showFileSize(downloadSize - lastDownloadSize);
        speedString.append(speedFileSize).append("/S");
        String  speed = speedString.toString();
        downSpeedText.setText(speed);
        // The same per-tick growth feeds the stall detector.
        updateStall(downloadSize - lastDownloadSize);
    }

    // 更新数据区域，在进度更新完成时调用
    private void updateDownloadDuration() {
        if (mediaDuration == 0) {
            // The native player gives its length as getCurrentPosition (getDuration is the play time), as HandlerView reads it.
            mediaDuration = playSurfaceView.getMediaPlayer().getCurrentPosition();
        }
        float downloadPercent = ((float) downloadSize) / totalDownloadSize;
        cropDuration = (int) (downloadPercent * mediaDuration / 1000.0F);
        // 显示下载时长
        String duration = formatTime((long) (cropDuration * 1000));
        String temp = getString(R.string.playback_download_duration);
        String value = MessageFormat.format(temp, duration);
        downProgressText.setText(value);
    }

    // 更新数据区域，在进度更新完成时调用
    private void updateDownloadProgress() {
        AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
        float downloadPercent = ((float) downloadSize) / totalDownloadSize;
        long currentPlayTime = mediaPlayer.getCurrentPosition();
        long timeLength = mediaPlayer.getDuration();
        float playTimePercent = ((float) currentPlayTime) / timeLength;
        int downNumber = (int) (downloadPercent * 100);
        int playNumber  = (int) (playTimePercent * 100);
        downloadProgressBar.setSecondaryProgress(downNumber);
        downloadProgressBar.setProgress(playNumber);
        VLog.v(TAG, "download progress = " + downNumber + ", current play progress = " + playNumber);
        // The download percent also feeds the near-done detector.
        checkNearDone(downNumber);
    }

    // 显示下载完成后的菜单和按钮
    private void showDownloadedState() {
        mMessageHandler.removeMessages(MSG_FINISH_DOWN);
        mMessageHandler.removeMessages(MSG_DOWN_REFRESH);
        mMessageHandler.sendEmptyMessageDelayed(UI_REFRESHED_UPDATE, 1000);
        downloadingLight.setVisibility(View.GONE);
        downProgressText.setVisibility(View.GONE);
        downSpeedText.setVisibility(View.GONE);
        finishDownloadButton.setVisibility(View.GONE);
        finishDownTipsText.setVisibility(View.GONE);
        downloadProgressBar.setVisibility(View.GONE);
        timeSeekBar.setVisibility(View.VISIBLE);
        downloadedMenu.setVisibility(View.VISIBLE);
        initSeekBar();
        updateMenuVisibility();
        cancelButton.setText(getString(R.string.comm_close));

        // 重新将播放切换到封面，然后加载保存的本地视频文件，实现切换到本地视频播放
        showCover(coverUrl, false);
        playVideo(localFilePath, null);
    }

    /*** 绑定下载停止监听，返回是否绑定成功 */
    private boolean attachDownloadListener(DeviceDownloadManager.DownloadStateListener downlistener, boolean needBrake) {
        if (device != null && device.getTopDev() != null) {
            VRunnable thread = new VRunnable("setSuperDownloadEnable") {
                @Override
                public void vrun() {
                    AppServices.getInstance().deviceManager.setSuperDownload(device.getTopDev(), true);
                }
            };
            thread.start();

            // When needBrake is set, thumbnail downloads of the top device and of the related
            // device (itself, or its first child when the top device is unknown) are cancelled.
            if (needBrake) {
                // 进入点播时，关闭所有流终端的实时播放，包括热点对象
                ThumbCache thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device.getTopDev());
                if (thumbCache != null) {
                    thumbCache.cancelDownload();
                }

                if (device.hasRelation() && !device.getTopDev().isUnknownDevice()) {
                    thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device);
                    if (thumbCache != null) {
                        thumbCache.cancelDownload();
                    }
                }else if(device.hasRelation()) {
                    ThumbCache vThumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device.getFirstChild());
                    if (vThumbCache!=null) {
                        vThumbCache.cancelDownload();
                    }
                }
            }

            // 非p2p设备时暂停录像
            if (!device.hasRelation()) {
                // For devices without a related device, all device downloads are stopped before
                // this one starts.
                AppServices.getInstance().mediaScanManager.downloadManager.stopDeviceDownload(null);
            }
            // 绑定下载监听器
            DeviceDownloadManager deviceDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device.getTopDev());
            if (deviceDownloadMgr != null) {
                deviceDownloadMgr.setListener(downlistener);
                // 处理主辅流设备
                if(device.hasRelation()){
                    DeviceDownloadManager vDeviceDownloadMgr;
                    if (!device.getTopDev().isUnknownDevice()) {
                        vDeviceDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device);
                    }else{
                        vDeviceDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device.getFirstChild());
                    }
                    if (vDeviceDownloadMgr!=null) {
                        // Only the main manager keeps the stop listener, so
                        // onDownloadIdle, and with it playVideo, is driven from one
                        // manager only.
                        vDeviceDownloadMgr.setListener((DeviceDownloadManager.DownloadStateListener)null);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Undoes attachDownloadListener: disables super download on a background thread, stops the
     * video download, stops the managers when the top device has autoDown set, and restarts
     * thumbnail downloads for the top device and its related device.
     */
    private void restoreOtherResourceDownloading() {
        if (device != null && device.getTopDev() != null) {
            VRunnable thread = new VRunnable("setSuperDownloadEnable") {
                @Override
                public void vrun() {
                    AppServices.getInstance().deviceManager.setSuperDownload(device.getTopDev(), false);
                }
            };
            thread.start();

            // 结束视频下载
            DeviceDownloadManager deviceDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device.getTopDev());
            if (deviceDownloadMgr != null) {
                deviceDownloadMgr.stopDownload();
            }
            // 恢复预览流获取
            if (device.getTopDev().autoDown && deviceDownloadMgr != null) {
                deviceDownloadMgr.stop();
                // 处理主辅流设备
                if(device.hasRelation()){
                    DeviceDownloadManager vDeviceDownloadMgr;
                    if (!device.getTopDev().isUnknownDevice()) {
                        vDeviceDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device);
                    }else{
                        vDeviceDownloadMgr = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(device.getFirstChild());
                    }
                    if (vDeviceDownloadMgr!=null) {
                        vDeviceDownloadMgr.stop();
                    }
                }else{
                    VLog.i(TAG,"deviceDownloadMgr==null restart all");
                    try {
                        // Called with a null device and any exception logged, so a failure here
                        // does not stop the thumbnail restart below.
                        AppServices.getInstance().mediaScanManager.downloadManager.isDeviceDownloading((Device) null);
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }
            }

            // 重新打开热点对象流
            ThumbCache thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device.getTopDev());
            if (thumbCache != null) {
                thumbCache.startDownloadThumbTask(device.getTopDev());
            }
            if(device.hasRelation() && !device.getTopDev().isUnknownDevice()){
                thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device);
                if (thumbCache!=null) {
                    thumbCache.startDownloadThumbTask(device);
                }
            }else if(device.hasRelation()){
                ThumbCache vThumbCache = AppServices.getInstance().liveVideoService.getThumbCache(device.getFirstChild());
                if (vThumbCache!=null) {
                    vThumbCache.startDownloadThumbTask(device.getFirstChild());
                }
            }
        }
    }

    /**
     * Runs from both onStop (when finishing) and onDestroy. Listeners are removed and the message
     * queue cancelled before device traffic is restored, so no late event can act on released
     * views.
     */
    private void releaseResources() {
        AppServices.getInstance().deviceManager.removeListener((PlaybackListener) this);
        AppServices.getInstance().liveVideoService.removeListener(MSG_TYPE_H265_SETTING, this);
        // 释放事件监听
        if (eventHandler != null) {
            eventHandler.removeHandler(mMessageHandler);
            eventHandler = null;
        }
        // 释放播放界面
        if (playSurfaceView != null) {
            playSurfaceView.destroy();
        }
        // 释放消息池
        if (mMessageHandler != null) {
            mMessageHandler.cancelAll();
        }
        // 恢复下载
        restoreOtherResourceDownloading();
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * Only the H.265 setting message is handled; the new colorMode is read later by
     * updateMenuVisibility, which runs on the next onResume.
     */
    @Override
    public boolean msgArrival(int msgId, Object obj) {
        if (msgId == MSG_TYPE_H265_SETTING) {
            VLog.v(TAG, "receive notify h265 setting = " + obj);
            // The argument is unboxed as Integer. colorMode 1 (H.265) is the value that shows the H.265
            // setting entry in updateMenuVisibility.
            device.params.colorMode = (int) obj;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_download_cancel) {
            confirmExit();
        } else if (v.getId() == R.id.btn_finish_download) {
            // 结束下载
            needCropSave=true;
            saveCropVideo();
        } else if (v.getId() == R.id.btn_share_menu) {
            // 分享视频
            shareVideo();
        } else if (v.getId() == R.id.btn_report_menu) {
            reportVideo();
        } else if (v.getId() == R.id.btn_delete_menu) {
            // 删除视频
            showDeleteConfirm();
        } else if (v.getId() == R.id.tv_h265_setting) {
            // 跳转到设置页面
            jumpSettingHevc();
        }
    }

    private void onReportDone() {
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The SeekBar works in whole seconds of videoDuration, so a 125400 ms video gives max 125 and
     * the total text "02:05".
     */
    private void initSeekBar() {
        int max = (int) (this.videoDuration / 1000);
        timeSeekBar.setMax(max);
        timeSeekBar.setProgress(0);
        currentTimeText.setText(formatTime(0));
        totalTimeText.setText(formatTime(this.videoDuration));
    }

    /**
     * Needs 10 ticks in a row at 98 percent or more, about 10 seconds at one tick per second; any
     * lower tick resets the count and clears the flag. The save message is sent only when the
     * stall flag is also set, and cropTriggered makes it fire at most once.
     */
    private void checkNearDone(int downPercent) {
        // 下载进度连续10个周期不低于98%时标记为接近完成
        if (downPercent >= 98) {
            nearDoneCount++;
            if (nearDoneCount >= 10) {
                nearDoneCount = 0;
                nearDoneFlag = true;
                if (stalledFlag && !cropTriggered) {
                    cropTriggered = true;
                    mMessageHandler.sendEmptyMessage(MSG_SAVE_CROP_VIDEO);
                }
            }
        } else {
            nearDoneFlag = false;
            nearDoneCount = 0;
        }
    }

    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.btn_download_cancel);
        titleText = (TextView) findViewById(R.id.tv_download_title);
        h265SettingLayout = findViewById(R.id.ll_h265_setting);
        h265SettingText = (TextView) findViewById(R.id.tv_h265_setting);
        playSurfaceView = (PlaySurfaceView) findViewById(R.id.play_surface_view);
        currentTimeText = (TextView) findViewById(R.id.tv_down_current_time);
        downloadProgressBar = (ProgressBar) findViewById(R.id.down_progress);
        timeSeekBar = (SeekBar) findViewById(R.id.time_seek_bar);
        totalTimeText = (TextView) findViewById(R.id.tv_down_total_time);
        downloadingLight = (ImageView) findViewById(R.id.iv_downloading_light);
        downProgressText = (TextView) findViewById(R.id.tv_down_progress);
        downSpeedText = (TextView) findViewById(R.id.tv_down_speed);
        finishDownloadButton = (TextView) findViewById(R.id.btn_finish_download);
        finishDownTipsText = (TextView) findViewById(R.id.tv_finish_down_tips);

        downloadedMenu = findViewById(R.id.ll_downloaded_menu);
        shareMenuButton = (TextView) findViewById(R.id.btn_share_menu);
        reportMenuButton = (TextView) findViewById(R.id.btn_report_menu);
        deleteMenuButton = (TextView) findViewById(R.id.btn_delete_menu);

        // Sizes the player to the shorter screen side at 16:9. Example: a 1080 x 2340 screen gives
        // 1080 wide and 1080 * 9 / 16 = 607 high.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = Math.min(dm.widthPixels, dm.heightPixels);
        int h_screen = w_screen * 9 / 16;
        LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) playSurfaceView.getLayoutParams();
        linear.height = h_screen;
        linear.width = w_screen;
        linear.gravity = Gravity.CENTER;
        playSurfaceView.setLayoutParams(linear);
        // Keeps the screen on during the download and playback.
        ScreenUtils.keepScreenOn(this, true);
    }

    /**
     * The mode called downloading throughout: true only for sport file names when
     * PhoneManager.hardDecodeLevel equals PhoneManager.counter; most download-time UI branches
     * depend on it.
     */
    private boolean isDownloading() {
        return SportFileUtils.isSportFileName(playbackFile.name) && PhoneManager.hardDecodeLevel == PhoneManager.counter;
    }

    /**
     * Finishes the activity when the device is unknown, is not connected, or does not list the
     * requested file; otherwise it prepares the player and starts the download.
     */
    private void loadIntentData() {
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        String playbackName = getIntent().getStringExtra("key_playback_name");
        coverUrl = getIntent().getStringExtra("key_video_cover_url");
        device = AppServices.getInstance().deviceManager.findByGroupAndId(uuid, bssid);
        VLog.v(TAG, "device uuid = " + uuid + ", bssid = " + bssid);
        if (device == null) {
            VLog.v(TAG, "device is null");
            finish();
            return;
        }
        if (!device.isConnected) {
            ToastUtils.showShort(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getShowName()));
            finish();
            return;
        }
        playbackFile = findPlaybackFile(playbackName);
        if (playbackFile == null) {
            VLog.v(TAG, "playback file is null");
            finish();
            return;
        }
        // 删除之前残留的过小文件
        File file = new File(StorageManager.getPackageDirFor(device, 1) + playbackName);
        if (file.exists() && file.length() < 1000) {
            VLog.v(TAG, "the crop video file length small " + file.length() + ", delete file = " + file.delete());
        }
        if (isDownloading()) {
            playSurfaceView.setCacheWaitLayout(false);
            titleText.setText(getString(R.string.playback_crop_down_title));
        }
        // The finish button stays disabled until the clip reaches 5 seconds; enableFinishButton
        // checks both flags set here.
        finishDownloadButton.setEnabled(false);
        finishDownloadButton.setClickable(false);
        playSurfaceView.setHwDecodeMode(true);
        playSurfaceView.setPlayLoop(false);
        startDownload();
    }

    /**
     * Wires the buttons and SeekBar, subscribes to player events, device events and the H.265
     * setting message, registers the home-key receiver and builds downListener, which
     * loadIntentData needs for startDownload.
     */
    private void initListener() {
        h265SettingText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        finishDownloadButton.setOnClickListener(this);
        shareMenuButton.setOnClickListener(this);
        reportMenuButton.setOnClickListener(this);
        deleteMenuButton.setOnClickListener(this);
        timeSeekBar.setOnSeekBarChangeListener(seekBarListener);

        eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(mMessageHandler);
        AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
        AppServices.getInstance().liveVideoService.addListener(MSG_TYPE_H265_SETTING, this);

        // 设置home键的监听
        IntentFilter homefilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homefilter);

        downListener = new ProxyDownloader.ProxyDownListener() {

            @Override
            public void onError(String msg) {
                VLog.v(TAG, "onDownError = " + msg);
                // Setting the error state means the next handler message closes the screen and a
                // later onFinish does not save the file.
                downloadState = DOWN_ERROR;
                ToastUtils.showShort(R.string.play_live_crop_down_video_error);
            }

            @Override
            public void onProgress(String url, long progress) {
                downloadSize = progress;
                // For devices that report a download offset, the first 5 MiB of progress is not
                // counted. Example: 8 MiB of a 100 MiB file counts as 3 MiB, and 4 MiB counts as
                // 0; at or above the total no offset is taken and the clamp below applies.
                if (device!=null&&DeviceSupport.hasDownloadOffset(device)) {
                    if (downloadSize<=5*1024*1024) {
                        downloadSize=0;
                    }
                    if (downloadSize<totalDownloadSize&&downloadSize>5*1024*1024) {
                        downloadSize=downloadSize-5*1024*1024;
                    }
                }
                // Clamps progress to the file size, so the download percent never exceeds 1. The
                // state is left to onFinish, which saves the file.
                if (downloadSize > totalDownloadSize) {
                    downloadSize = totalDownloadSize;
                }
            }

            @Override
            public void onFinish(String url,String fileName,boolean b) {
                VLog.v(TAG, "onFinish = " + url);
                // The clip is saved only while the state is still DOWN_STARTED. Once the state has
                // changed, whether by an error or by confirming exit, the finished file is not
                // moved into the album.
                if (downloadState == DOWN_STARTED) {
                    onFileDownloaded(url, fileName);
                }
            }

            @Override
            public void onStop(String url) {

            }

            @Override
            public void onStart(String s,long fileSize) {
                VLog.v(TAG, "onStart = " + fileSize+" "+s);
                // The total size set here is the divisor for every percent and clip-length
                // calculation.
                totalDownloadSize = fileSize;
            }
        };
    }

    /**
     * Pressing home before completion closes the screen; after completion it only stops playback
     * and the refresh loop, so onResume can restart the local file.
     */
    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    Log.v(TAG, "homeReceiver on down ok");
                    if (downloadState != DOWN_COMPLATE) {
                        finish();
                    } else {
                        if (playSurfaceView != null) {
                            playSurfaceView.stopPlayback();
                            mMessageHandler.removeMessages(UI_REFRESHED_UPDATE);
                        }
                    }
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            VLog.v(TAG, "onStartTrackingTouch");
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            VLog.v(TAG, "onStopTrackingTouch");
            isSeeking = false;
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if (mediaPlayer == null) {
                return;
            }

            // SeekBar units are seconds, so the position in milliseconds is progress * 1000;
            // playback resumes unless the player is paused, and the refresh loop restarts after
            // 500 ms because updatePlayProgress stopped rescheduling during the drag.
            mediaPlayer.seekTo(seekBar.getProgress() * 1000);
            if (!mediaPlayer.isPaused()) {
                mediaPlayer.play();
            }
            mMessageHandler.sendEmptyMessageDelayed(UI_REFRESHED_UPDATE, 500);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }
    };

    // 更新播放进度，包括SeekBar和当前播放时间，以及总时长和进度自动刷新
    private void updatePlayProgress() {
        // 移除待处理的进度刷新消息
        mMessageHandler.removeMessages(UI_REFRESHED_UPDATE);
        AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
        // The first update after a new file reads the player's duration and sets the SeekBar
        // range; videoDuration from onFileDownloaded skips this.
        if (videoDuration <= 0) {
            videoDuration = mediaPlayer.getDuration();
            int max = (int) (this.videoDuration / 1000);
            timeSeekBar.setMax(max);
            totalTimeText.setText(formatTime(this.videoDuration));
        }
        // 更新播放进度
        long curPalyTime = mediaPlayer.getCurrentPosition();
        // The position is capped at videoDuration so the time text never goes past the total.
        curPalyTime = curPalyTime >= videoDuration ? videoDuration : curPalyTime;
        currentPlayTime = curPalyTime;
        timeSeekBar.setProgress((int) (curPalyTime / 1000));
        currentTimeText.setText(formatTime(curPalyTime));
        // 拖动进度时不继续刷新
        if (!isSeeking) {
            Message msg = mMessageHandler.obtainMessage(UI_REFRESHED_UPDATE);
            mMessageHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * The remote file URL, built by the device from the playback name.
     */
    private String getLocalPath(String fileName) {
        return device.buildUrl(fileName);
    }

    // 显示取消下载的确认对话框
    private void confirmExit() {
        //已保存到本地时，直接关闭界面
        if(AppServices.getInstance().mediaScanManager.videoDao.findByPath(localFilePath)!= null){
            finish();
            return;
        }
        String msg = getString(R.string.play_live_file_exit_down);
        final InfoDialog infoDialog = DialogFactory.createMessageDialog(PlaybackCropDownActivity.this, msg);
        infoDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the state complete stops onFinish from saving and stops onDeviceDisconnected from
                // closing the screen a second time.
                downloadState = DOWN_COMPLATE;
                infoDialog.dismiss();
                finish();
            }
        });
        infoDialog.cancelable = true;
        infoDialog.show();
    }

    private void showDeleteConfirm() {
        final String path = localFilePath.replace("file://", "");
        final InfoDialog infoDialog = DialogFactory.createMessageDialog(PlaybackCropDownActivity.this, getString(R.string.delete_video_confirm));
        infoDialog.cancelable = true;
        infoDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
                playSurfaceView.stopPlayback();
                // Share and report are blocked while the delete runs and are enabled again only if
                // it fails; on success the album is refreshed and the screen closes.
                shareMenuButton.setClickable(false);
                reportMenuButton.setClickable(false);
                if (AppServices.getInstance().mediaScanManager.deleteVideoItemByPath(path)) {
                    ToastUtils.showLong(R.string.album_msg_all_file_deleted);
                    // 刷新相册
                    AppServices.getInstance().mediaScanManager.notifyMsg(MSG_LOCAL_ALBUM_UPDATE, device);
                    finish();
                } else {
                    shareMenuButton.setClickable(true);
                    reportMenuButton.setClickable(true);
                    ToastUtils.showLong(R.string.comm_file_del_failed);
                }
            }
        });
        infoDialog.show();
    }

    private void reportVideo() {
        // Thumbnail videos are refused with a toast; others stop playback and go through the login
        // check, whose result is passed to onReportDone.
        if (VideoItem.isThumbVideo(localFilePath)) {
            ToastUtils.showShort(R.string.report_select_video_is_smallstream);
            return;
        }
        playSurfaceView.stopPlayback();
        LoginChecker.checkLogin(this, new LoginChecker.LoginCallback() {
            @Override
            public void onResult(boolean result) {
                onReportDone();
            }
        });

    }

    private void shareVideo() {
        AppServices.getInstance().countTracker.recordCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_SHARE_NUM));
        playSurfaceView.stopPlayback();
        ShareUtils shareUtils = ShareUtils.getInstance();
        // The local path is turned into a file Uri and shared with the saved video's duration.
        shareUtils.shareWithDuration(this, false, "", Uri.parse(VideoItem.toFileUri(localFilePath)), videoDuration, ShareUtils.TYPE_VIDEO);
    }

    /**开始下载 */
    private void startDownload() {
        if(AppServices.getInstance().phoneManager.storageManager.isSpaceLow()){
            //SD卡空间不足小于门槛值时，不能下载
            ToastUtils.showLong(R.string.play_live_file_exit_down_storage_doorsill_hint);
            return;
        }
        AppServices.getInstance().countTracker.recordCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_START));
        boolean result = attachDownloadListener(downloadStopListener, true);
        if (!result) {
            playVideo(getLocalPath(playbackFile.name), downListener);
        }
        // 开始定时刷新下载进度
        mMessageHandler.sendEmptyMessage(MSG_DOWN_REFRESH);
    }

    /**
     * 结束下载并保存剪切的视频
     */
    private void saveCropVideo() {
        if (progressDialog == null) {
            progressDialog = DialogUtils.create(this, getString(R.string.play_live_save_crop_video));
            progressDialog.setTimeout(60);
        }
        try {
            AppServices.getInstance().countTracker.recordCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_END));
            playSurfaceView.stopDownload(cropDuration*1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reschedules itself first so a failure later in the tick does not end the loop; removing
     * queued ticks first keeps only one pending. lastDownloadSize is updated last so
     * updateDownloadSpeed reads the growth over this tick.
     */
    private void onDownloadTick() {
        mMessageHandler.removeMessages(MSG_DOWN_REFRESH);
        mMessageHandler.sendEmptyMessageDelayed(MSG_DOWN_REFRESH, 1000);

        updateDownloadProgress();
        updateDownloadDuration();
        updateDownloadSpeed();
        updateTimeText();
        blinkLight();
        enableFinishButton();
        lastDownloadSize = downloadSize;
    }

    /**
     * Alternates each tick: 0 becomes 1, hides the light and resets to -1; -1 becomes 0 and shows
     * it. So the light is hidden one second and shown the next.
     */
    private void blinkLight() {
        blinkCount++;
        if (blinkCount >= 1) {
            downloadingLight.setVisibility(View.INVISIBLE);
            blinkCount = -1;
        } else {
            downloadingLight.setVisibility(View.VISIBLE);
        }
    }

    private void enableFinishButton() {
        // 最小下载时长为5s
        if (cropDuration >= 5 && !finishDownloadButton.isEnabled() && !finishDownloadButton.isClickable()) {
            VLog.v(TAG, "downTimeLength = " + cropDuration + ", button is clickable");
            mMessageHandler.sendEmptyMessage(MSG_FINISH_DOWN);
        }
    }

    /**
     * During the sport download the current time stays at 00:00 and the total shows mediaDuration
     * once known; otherwise both come from the player.
     */
    private void updateTimeText() {
        AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
        if (isDownloading() && downloadState == DOWN_STARTED) {
            currentTimeText.setText(formatTime(0));
            if (mediaPlayer!=null&&mediaDuration != 0) {
                totalTimeText.setText(formatTime(mediaDuration));
                VLog.v(TAG, "updateDownloadingTime:" + formatTime(mediaPlayer.getDuration()));
            }
        } else {
            if (mediaPlayer!=null) {
            currentTimeText.setText(formatTime(mediaPlayer.getCurrentPosition()));
            totalTimeText.setText(formatTime(mediaPlayer.getDuration()));
            }
        }
    }

    private void jumpSettingHevc() {
        // Opens device settings at the H.265 option for this device, found again by uuid and
        // bssid.
        Intent intent = new Intent(this, DeviceSettingActivity.class);
        intent.putExtra("key_setting_h265", true);
        intent.putExtra("key_is_from_camera", true);
        intent.putExtra("extra_uuid", device.devUuid);
        intent.putExtra("extra_bssid", device.bssid);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMenuVisibility();
        // 从后台进入时，重新设置播放界面显示
        if (pausedInBackground && downloadState == DOWN_COMPLATE) {
            VLog.v(TAG, "on Resume current play time = " + currentPlayTime);
            pausedInBackground = false;
            String url = playSurfaceView.getPlayingUrl();
            AbsMediaPlayer mediaPlayer = playSurfaceView.getMediaPlayer();
            if (mediaPlayer!=null&& !StringUtils.isEmpty(url)) {
                mediaPlayer.setOption(url, 2, currentPlayTime);
            }
            ProxyDownloader.ProxyDownListener listener = playSurfaceView.getProxyDownListener();
            playVideoAt(url, currentPlayTime, listener);
            mMessageHandler.sendEmptyMessage(UI_REFRESHED_UPDATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 标记进入后台
        pausedInBackground = true;
        VLog.v(TAG, "on Stop save current play time = " + currentPlayTime);
        // When finishing, resources are released here instead of waiting for onDestroy, so device
        // traffic resumes as soon as the screen closes.
        if(isFinishing()){
            releaseResources();
        }
    }

    private void updateMenuVisibility() {
        // After completion the surface gets its cache-wait layout and pause support back, and the
        // download title is hidden.
        if (downloadState == DOWN_COMPLATE) {
            playSurfaceView.setCacheWaitLayout(true);
            playSurfaceView.setSupportPause(true);
            titleText.setVisibility(View.GONE);
        }
        // The H.265 setting entry is shown only in the sport download mode after completion when
        // colorMode is 1, and hidden when colorMode is anything else; in other cases its
        // visibility is left as it is.
        if (isDownloading() && (device.params.colorMode != 1) && downloadState == DOWN_COMPLATE) {
            h265SettingLayout.setVisibility(View.GONE);
        } else if (isDownloading() && (device.params.colorMode == 1) && downloadState == DOWN_COMPLATE) {
            h265SettingLayout.setVisibility(View.VISIBLE);
        }
    }

    /** 下载速度连续10个周期不大于0时标记为停滞 */
    private void updateStall(long downloadSize) {
        if (downloadSize <= 0) {
            stalledCount++;
            if (stalledCount >= 10) {
                // Resets the near-done counter, not its flag, so an already reached near-done
                // state still allows the automatic save.
                nearDoneCount = 0;
                stalledFlag = true;
                if (nearDoneFlag && !cropTriggered) {
                    cropTriggered = true;
                    mMessageHandler.sendEmptyMessage(MSG_SAVE_CROP_VIDEO);
                }
            }
        } else {
            stalledFlag = false;
            stalledCount = 0;
        }
    }

    private static final int MSG_TYPE_H265_SETTING = 53252;
    private static final int MSG_LOCAL_ALBUM_UPDATE = 197892;
    private static final int UI_REFRESHED_PLAY_END = 265;
    private static final int UI_REFRESHED_SHOW_COVER = 515;
    private static final int UI_REFRESHED_PLAY_PAUSED = 261;
    private static final int UI_REFRESHED_ON_PLAYING = 260;
    private static final int UI_REFRESHED_ON_SIZE_CHG = 274;
    private static final int UI_REFRESHED_UPDATE = 64;
    /**
     * Download states; downloadState starts at 2, DOWN_STARTED. DOWN_CANCEL and DOWN_ERROR share
     * the value 4, so the handler treats both the same.
     */
    private static final int DOWN_STARTED = 2;
    private static final int DOWN_CANCEL = 4;
    private static final int DOWN_COMPLATE = 8;
    private static final int DOWN_ERROR = 4;
}
