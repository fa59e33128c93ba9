/*
 * Runs the screen that plays a camera's recorded files, cuts a clip of up to five minutes out of
 * them and replays the saved clip, with the CropState value hide, playback, downing or downed
 * choosing what is shown. startPlayback finds the file and offset for a time and plays it.
 * startDownload turns the playing position into a download URL through findNextFile and
 * computeStartOffset and hands it to cropVideoView with downloadCallback. Byte progress from that
 * callback is mapped through fileList and the segment fields to camera time, so SportHandlerMgr
 * can draw GPS points or SR frames. finishDownload, onDownloadFinished, hideCropView and release
 * end the cycle; every periodic tick runs through messageHandler.
 */
package com.bririrex.app.ui.handlerview;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.VideoCropActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.widget.CropVideoView;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import dialog.DialogFactory;
import dialog.DialogUtils;
import dialog.InfoDialog;

import gps.GpsRmcInfo;

import app.config2.DeviceSupport;
import app.media.VideoItem;
import app.locale.LocaleFeatures;
import app.sport.SportFileUtils;
import sport.SportHandHelper;
import sport.SportHandlerMgr;
import app.device.Device;
import app.playback.DevFileInfo;
import app.playback.PlaybackFileInfo;
import app.livevideo.LiveVideoService;
import app.livevideo.ThumbCache;
import app.download2.DeviceDownloadManager;
import app.download2.MediaScanManager;
import app.player.AbsMediaPlayer;
import app.core.AppServices;
import app.core.AppConfig;
import app.events.VideoOperator;
import app.status.StorageManager;
import app.welneria.ScreenUtils;
import app.welneria.ShareUtils;
import app.welneria.LoginChecker;
import app.welneria.ToastUtils;
import app.ui3.WeakOwnerHandler;
import media.cache.ProxyDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Before startPlayback, startDownload or hideCropView is used, bindViews must have been called,
 * because updateViewState touches topBar, bottomBar, controlLayout, cropSeekBar and backButton
 * without null checks. setVideoSize must also have been called before the first startPlayback,
 * because adjustLayout applies the size only once.
 */
public class HandlerView implements View.OnClickListener {

    // 消息类型
    private static final class MSG {
        /**
         * Message codes handled by messageHandler. BG_PLAY, UPDATE_SPORT_DATA and
         * UPDATE_SPORT_PROGRESS reschedule themselves. PLAY and DOWNLOAD_TIME_STAMP are
         * rescheduled by the methods they call.
         */
        static final int BG_PLAY               = 1;
        static final int PLAY                  = 2;
        static final int DOWNLOAD_TIME_STAMP   = 3;
        static final int REPLAY_VIDEO_DELAY    = 4;
        static final int DOWNLOAD_PROGRESS     = 5;
        static final int UPDATE_SPORT_DATA     = 6;
        static final int SHOW_SPORT_VIEW       = 7;
        static final int UPDATE_SPORT_PROGRESS = 8;
        // 运动数据一次最多跳过的帧数
        static final int SPORT_LOOP            = 5;
    }

    /**
     * Handler that runs all ticks of this class. It holds its owner through WeakOwnerHandler, and
     * release cancels everything still queued on it.
     */
    private WeakOwnerHandler<HandlerView> messageHandler;// 消息处理
    
    /**
     * Period in ms of the BG_PLAY and PLAY ticks: the crop seek bar and the saved-clip seek bar
     * are refreshed once a second.
     */
    protected int     refreshInterval  = 1000;    //播放的时候回调函数刷新间隔
    /**
     * Also the period in ms of the UPDATE_SPORT_PROGRESS loop and the delay before
     * REPLAY_VIDEO_DELAY pauses a clip that has wrapped back to its start.
     */
    protected int     loopDelay= 50;   // 重新播放的延时
    private VideoCropActivity      activity;
    /**
     * True once SR data or a GPS point has been found for the current playback. It stops the sport
     * view from being shown again, and in mode 0 it lets onDownloadFinished save a GPX file and
     * start the analysis.
     */
    private boolean                srSportActive;
    DialogUtils                    progressDialog;
    /**
     * When true, buildDownUrl adds "_S" to the requested file name.
     */
    private boolean                srMode                = false;
    
    /**
     * 1 when DeviceSupport reports mode 1 for the device model, and 0 otherwise. Mode 1 draws SR
     * frames through updateSportProgress. Mode 0 draws GPS track points through the heartbeat and
     * onProgress.
     */
    private int                    downMode   = 0;
    
    private MediaScanManager       downloadManager;
    /**
     * Playback start time in seconds, as passed to startPlayback. It is multiplied by 1000
     * wherever it is turned into a clock time.
     */
    private long heartbeatTime = 0;
    /**
     * Set by onBackground. resumeDownload does nothing unless it is true.
     */
    private boolean                inBackground;

    /**
     * Path of the saved clip. Share, report and delete all depend on it, and each does nothing
     * without it.
     */
    private String                 saveUrl;
    /**
     * Length in ms of the saved clip. It is set in onDownloadFinished and also by onPlayerTick
     * when it is still zero or less.
     */
    private long                   videoDuration;
    /**
     * Current screen state. Every change is followed by updateViewState so the views match it.
     */
    public  CropState              state    = CropState.hide;
    private boolean                fileCompressed;//文件是否被压缩
    /**
     * VideoItem of the saved clip. REPLAY_VIDEO_DELAY pauses the player only once this is set.
     */
    private VideoItem              downloadFile;
    /**
     * Size in pixels of the video view, set by setVideoSize and applied once by adjustLayout.
     */
    private int                    videoWidth;
    private int                    videoHeight;
    /**
     * Offset in ms into the first played file. It is subtracted from the player time so that the
     * shown clock and the sport index count from the requested start.
     */
    private long                   playbackOffset;
    private boolean                layoutAdjusted;                                         // 是否已经调节过播放控件的宽度和高度
    private int                    lastSportIndex;                                                // 上次执行点

    private Device                 device;

    private TextView               titleText;
    private TimeCropSeekBar        cropSeekBar;
    private ImageView              backButton;
    private RelativeLayout         controlLayout;
    private View                   topBar;
    private View                   bottomBar;

    private View                   ctrlLayout;
    private View                   downInfoText;
    private View                   osdView;
    private View                   downInfoLayout;
    private TextView               downedTimeText;
    private SportHandlerMgr        sportController;
    public SportHandlerView        sportView;
    private TextView               startTimeText;

    private TextView               endTimeText;
    private SeekBar                playerSeekBar;
    /**
     * Downloaded fraction from 0 to 1, computed each second by onDownloadSpeedTick.
     */
    private float                  downProgress;
    /**
     * Downloaded length in seconds of playback: downDurationSeconds scaled by downProgress. It
     * names the saved file, drives the 5-second minimum check and selects the duration statistic.
     */
    private long                   downTimeLength;
    private ProgressBar           downProgressBar;
    public ImageView              srToggleImg;
    public RelativeLayout         finishBtnLayout;               // 截取完成
    private boolean               reportPending;
    public RelativeLayout         downBtnLayout;                    // 开始截取

    private View                   reportLayout;

    private TextView               startLabel;
    private TextView               endLabel;
    /**
     * Blink counter for downStateImg. onDownloadProgressTick flips it between -1 and 1 every 500
     * ms.
     */
    private int                    downStateCounter;
    private View                   downStateImg;
    private TextView               speedText;
    /**
     * setProgress also writes this, so it tracks the last shown progress as well. resumeDownload
     * restarts from it.
     */
    private long                   bgPlayTime;                                                            // 后台时已经播放的时间
    /**
     * True while the user drags the saved-clip seek bar. While it is set, onPlayerTick stops
     * rescheduling itself.
     */
    private boolean                 seekTracking = false;
    private CropVideoView          cropVideoView;
    /**
     * Player time in ms when the crop seek bar last moved one step. Zero means the next tick only
     * records a new base.
     */
    private long                   lastPlayerTime   = 0;                                                  // 记录上一次player的时间

    // 下载速度相关变量
    private long                   fileMaxLength;
    /**
     * Bytes received so far, reported by onProgress. fileMaxLength is the total given in onStart,
     * and the count is clamped to it before any ratio is taken.
     */
    private long                   downloadedBytes;
    /**
     * Byte count at the previous speed tick. The difference over the one-second tick gives the
     * bytes per second shown.
     */
    private long                   lastDownloadedBytes;
    private ImageView              deleteImg;
    private ImageView              shareImg;
    private DeviceDownloadManager.DownloadStateListener   downListener;          // 下载停止后的监听器
    private LiveVideoService recordDao;
    private ImageView              reportImg;
    /**
     * Playback seconds the requested clip covers. computeStartOffset sets it to the summed play
     * time, capped at 300, and resetData restores 300. Progress and track mapping scale the byte
     * ratio by it.
     */
    private long                   downDurationSeconds         = 300;                        // 默认下载时长
    /**
     * Set when the played time reaches videoDuration. It arms the pause that follows once the
     * player wraps back to zero.
     */
    private boolean               reachedEnd = false;
    private boolean                srReviewOn       = true;                                       // SR回放绘制标志位
    private static final String    TAG              = "CropVideoDownHanler";

    /**
     * Frames per second used to turn ms into sport indexes. 1000 / framesPerSecond is the ms per
     * index, so the value must not be zero. initSrSport sets it to 10, and startPlayback sets it
     * to 1 or above.
     */
    private int                    framesPerSecond          = 1;                                  // 时间轴精度
    /**
     * "L_" followed by the download start time. onDownloadFinished adds the downloaded length and
     * the extension to it.
     */
    private String                 fileNamePrefix;
    private long                   downloadTime     = 0;

    /**
     * Files covered by the clip, in order, starting with the file the download begins in.
     * computeStartOffset fills the list and resetData clears it.
     */
    private List<DevFileInfo>      fileList         = new ArrayList<>();
    /**
     * Index in fileList of the file the progress mapping is currently inside.
     */
    private int                    fileIndex;
    /**
     * Last sport frame index handled. It is shared by updateSportProgress and the mode-0 path of
     * onProgress.
     */
    private int                    lastProgressIndex;
    /**
     * Offset into the first file, in camera ms. It is the played offset multiplied by the file's
     * scale.
     */
    private long                   offsetTime;
    /**
     * Playback seconds from the clip start at which the current file ends. It grows by each next
     * file's play length.
     */
    private long segmentEndTime;
    /**
     * Frame index at which the current file began. Subtracting it gives the frame offset inside
     * the file.
     */
    private long segmentStartIndex;
    /**
     * GPS point found for each frame index during download. updateSportView replays the points
     * from here while in the downing state.
     */
    private Map<Integer, GpsRmcInfo> sportInfoMap = new HashMap<>();
    /**
     * Value in seconds, measured from the clip start: 0 when the first file is scaled, and the
     * played seconds before the first scaled file otherwise.
     */
    private long                   compressIndex      = -1;                               // 文件压缩开始时间
    /**
     * Set while a stop of the proxy download is pending. It makes finishDownload ignore repeated
     * taps.
     */
    private boolean                waitingStop;

    /**
     * Builds the handler and looks up the services. initViews needs osdView, so it must run after
     * the fields are assigned.
     */
    public HandlerView(View osdView, VideoCropActivity activity) {
        this.osdView = osdView;
        this.activity = activity;
        messageHandler = new WeakOwnerHandler<HandlerView>(this) {
            @Override
            public void handleMessage(Message msg) {
                // Returns early when the message comes before messageHandler has been assigned, so
                // no tick runs on a null handler.
                if (messageHandler == null) {
                    return;
                }
                switch (msg.what) {
                // The playback clock and crop seek bar tick: it updates, drops any duplicate that
                // is queued, and requeues itself only while still in playback, so leaving playback
                // ends the loop.
                case MSG.BG_PLAY:
                    updateBackPlayer();
                    messageHandler.removeMessages(MSG.BG_PLAY);
                    if (isPlayback()) {
                        messageHandler.sendEmptyMessageDelayed(MSG.BG_PLAY, refreshInterval);
                    }
                    break;
                case MSG.PLAY:
                    onPlayerTick();
                    break;
                case MSG.DOWNLOAD_TIME_STAMP:
                    onDownloadSpeedTick();
                    break;
                // After the saved clip has reached its end and wrapped to zero, this pauses it
                // instead of letting it loop on.
                case MSG.REPLAY_VIDEO_DELAY:
                    messageHandler.removeMessages(MSG.REPLAY_VIDEO_DELAY);
                    if (downloadFile != null) {
                        VLog.v(TAG, "looping....");
                        cropVideoView.player.pause();
                    }
                    break;
                case MSG.DOWNLOAD_PROGRESS:
                    onDownloadProgressTick();
                    break;
                // Heartbeat loop every 30 ms. It keeps running until stopHeartbeat removes it, and
                // updateSportView itself drops ticks that add no new frame.
                case MSG.UPDATE_SPORT_DATA:
                    updateSportView();
                    messageHandler.sendEmptyMessageDelayed(MSG.UPDATE_SPORT_DATA, 30);
                    break;
                // Models whose DeviceSupport mode is 1 draw SR frames through initSrSport instead,
                // so the GPS sport view is not shown for them.
                case MSG.SHOW_SPORT_VIEW:
                    if (DeviceSupport.getModeForModel(device.model) != 1) {
                        showSportView();
                    }
                    break;
                // SR frame loop during download, every loopDelay ms. updateSportProgress ignores
                // it unless downMode is 1.
                case MSG.UPDATE_SPORT_PROGRESS:
                    messageHandler.removeMessages(MSG.UPDATE_SPORT_PROGRESS);
                    updateSportProgress(cropVideoView.player.getDuration());
                    messageHandler.sendEmptyMessageDelayed(MSG.UPDATE_SPORT_PROGRESS, loopDelay);
                    break;
                default:
                    break;
                }
            }
        };

        // liveVideoService lists the device's recorded files. mediaScanManager owns the video
        // database and the device download managers.
        recordDao = AppServices.getInstance().liveVideoService;
        downloadManager = AppServices.getInstance().mediaScanManager;

        // Finds the overlay views and wires the click and seek listeners. If osdView is null, the
        // view fields stay null.
        initViews();
    }

    public boolean isPlayback() {
        return state == CropState.playback;
    }

    public boolean isDownloading() {
        return state == CropState.downing;
    }

    public boolean isDownloaded() {
        return state == CropState.downed;
    }

    public boolean isHidden() {
        return state == CropState.hide;
    }

    /*
     * 更新视图状态
     */
    private void updateViewState() {
        // Each case sets every view it uses, so the screen does not depend on the state it came
        // from.
        switch (state) {
        case hide:
            osdView.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            ctrlLayout.setVisibility(View.GONE);
            // Only when the bound control layout has at least two children: the first is shown or
            // hidden, and the second is cast to TextView for the label.
            if (controlLayout.getChildCount() > 1) {
                controlLayout.getChildAt(0).setVisibility(View.VISIBLE);
                ((TextView) (controlLayout.getChildAt(1))).setText(R.string.play_live_current_time_info);
            }
            cropSeekBar.bigPopupEnabled = true;
            cropSeekBar.setVisibility(View.VISIBLE);
            backButton.setImageResource(R.drawable.player_back_menu_btn);
            if (titleText != null) {
                titleText.setText(R.string.play_live_crop_downed_back_title_text);
            }
            break;
        case playback:
            osdView.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            ctrlLayout.setVisibility(View.GONE);
            if (controlLayout.getChildCount() > 1) {
                controlLayout.getChildAt(0).setVisibility(View.INVISIBLE);
                ((TextView) (controlLayout.getChildAt(1))).setText(R.string.play_live_current_time_info_2);
            }
            downBtnLayout.setVisibility(View.VISIBLE);
            finishBtnLayout.setVisibility(View.GONE);
            setDownInfoVisible(false);
            cropSeekBar.bigPopupEnabled = true;
            cropSeekBar.setVisibility(View.VISIBLE);
            backButton.setImageResource(R.drawable.player_back_menu_btn);
            if (titleText != null) {
                titleText.setText(R.string.play_live_crop_downed_back_title_text);
            }
            break;
        // While downloading, the bars and crop seek bar are hidden and the finish button and
        // download info are shown. The back button turns into a close button.
        case downing:
            setDownInfoVisible(true);
            osdView.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            controlLayout.setVisibility(View.INVISIBLE);
            downBtnLayout.setVisibility(View.GONE);
            finishBtnLayout.setVisibility(View.VISIBLE);
            ctrlLayout.setVisibility(View.GONE);
            downInfoLayout.setVisibility(View.VISIBLE);
            downInfoText.setVisibility(View.VISIBLE);
            playerSeekBar.setVisibility(View.GONE);
            downProgressBar.setVisibility(View.VISIBLE);
            cropSeekBar.bigPopupEnabled = false;
            cropSeekBar.setVisibility(View.GONE);
            backButton.setImageResource(R.drawable.player_close_menu_btn);
            if (titleText != null) {
                titleText.setText(R.string.play_live_crop_downed_cancel_title_text);
            }
            break;
        // Shows the saved-clip controls with their own seek bar, hides the download info, and
        // counts one cut each time this state is entered.
        case downed:
            setDownInfoVisible(true);
            osdView.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            controlLayout.setVisibility(View.INVISIBLE);
            downBtnLayout.setVisibility(View.GONE);
            finishBtnLayout.setVisibility(View.GONE);
            ctrlLayout.setVisibility(View.VISIBLE);
            downInfoLayout.setVisibility(View.GONE);
            downInfoText.setVisibility(View.GONE);
            playerSeekBar.setVisibility(View.VISIBLE);
            downProgressBar.setVisibility(View.GONE);
            cropSeekBar.bigPopupEnabled = false;
            cropSeekBar.setVisibility(View.GONE);
            backButton.setImageResource(R.drawable.player_close_menu_btn);
            if (titleText != null) {
                titleText.setText(R.string.comm_close);
            }
            recordCutStat();
            break;
        default:
            break;
        }
    }

    /**
     * Shows or hides the download info bar, the downloaded-length row, the info text and the
     * control layout together. ctrlLayout is set to GONE rather than INVISIBLE.
     */
    private void setDownInfoVisible(boolean visible) {
        osdView.findViewById(R.id.down_info_bar_layout).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        osdView.findViewById(R.id.downed_lenth_layout).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        downInfoText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        ctrlLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the URL of the clip to download: it starts half a second before the playing position
     * and runs 5 to 300 seconds. It returns null when no start file is found, the span is invalid
     * or too short, or no device is bound. As a side effect, it fills fileList, offsetTime,
     * compressIndex and downDurationSeconds for the progress mapping.
     */
    private String buildDownUrl() {
        // 获取播放视频的URL
        String playingUrl = cropVideoView.getPlayingUrl();
        // 计算直播播放的时间长度
        VLog.v(TAG, "playingUrl:" + playingUrl);
        // In this class, getDuration() supplies the elapsed play time in ms and
        // getCurrentPosition() the total length.
        long playedTime = cropVideoView.player.getDuration();
        String playingfilename = FileUtils.getFileName(playingUrl);
        VLog.v(TAG, "playingfilename=" + playingfilename + ",playeredTime=" + playedTime);
        /*
         * 获取下载计算的文件：当前文件剩余时长不足时，取下一个文件
         */
        DevFileInfo startFile = findNextFile(playingfilename, playedTime);
        // Null when the playing file name is empty, not in the device's list, or nearly finished
        // with no file after it.
        if (startFile == null) {
            VLog.i(TAG, "get startFile is null");
            return null;
        } else {
            VLog.v(TAG, "get startFile :" + startFile.toString());
        }
        // 结束时间内的offset
        long offsetTime = startFile.name.equalsIgnoreCase(FileUtils.getFileName(playingUrl)) ? playedTime : 0;
        // offset 回退 500ms 可能当前不在播放中
        offsetTime -= 500;
        // The offset counts only when the start file is the playing one. After the 500 ms step
        // back it is clamped at 0, so a file that has just started begins at its head.
        offsetTime = offsetTime < 0 ? 0 : offsetTime;

        // These are reset for each new clip. computeStartOffset sets compressIndex again if it
        // meets a scaled file.
        compressIndex = -1;

        fileCompressed = false;

        // The file start time is in seconds. The offset is in played ms and is multiplied by the
        // file scale to become camera ms. Example: a start time of 1000, scale 1 and played time
        // 12000 ms give an offset of 11500 and 1011500 ms.
        long startDownTime = startFile.startTime * 1000 + (long) (offsetTime * startFile.scale);
        this.offsetTime = (long) (offsetTime * startFile.scale);
        VLog.v(TAG, "playVideo geturl startDownTime=" + TimeUtils.format(startDownTime, "yyyyMMddHHmmss", false) + " offset=" + offsetTime);
        // The shown clock jumps to where the cut will begin.
        showTime(startDownTime);
        // 计算最短5S，最长五分钟的回放时长
        long realPlaybackDuration = computeStartOffset(startFile, offsetTime, 5, 300);
        VLog.v(TAG, "realPlaybackDuration=" + realPlaybackDuration);
        // -100 means fewer than 5 seconds are left after the offset; -1 and -2 mean the list or
        // the start file could not be used.
        if (realPlaybackDuration < 0) {
            VLog.v(TAG, "get realPlaybackDuration <0");
            // Only the too-short case gets a toast; the other errors return quietly.
            if (realPlaybackDuration == -100) {
                ToastUtils.showLong(R.string.play_live_file_too_small);
            }
            return null;
        }
        // Checked after the span has been computed, so fileList has already been filled even when
        // this returns null.
        if (device == null || device.getTopDev() == null) {
            VLog.v(TAG, "mdev==null");
            return null;
        }
        // Example name: "L_<start>_270", with "_A" for an unknown device and "_S" in SR mode. The
        // extension is ".mp4" if the top device supports download, and ".flv" otherwise. The
        // number is the camera-time span returned above, not the play time.
        fileNamePrefix = "L_" + TimeUtils.format(startDownTime, "yyyyMMddHHmmss", false);
        String name = fileNamePrefix + "_" + realPlaybackDuration;
        if (device.getTopDev().isUnknownDevice()) {
            name += "_A";
        }
        if (srMode) {
            name += "_S";
        }

        // The top device's buildUrl turns the name into the URL that the proxy download requests.
        name = device.getTopDev().isSupportDownload() ? (name + ".mp4") : (name + ".flv");
        String url = device.getTopDev().buildUrl(name);
        VLog.v(TAG, "crop down  Url=" + url);
        return url;
    }

    /**
     * Returns the file whose name matches the playing file when more of it is left than has been
     * played. The check compares its length in ms with the played ms multiplied by scale.
     * Otherwise it returns the file that follows it in the list. If the match is the last file,
     * the scan goes on and returns null when nothing else matches.
     */
    private DevFileInfo findNextFile(String fileName, long playedTime) {
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }
        // Any exception while listing or comparing ends the search with null.
        try {
            List<DevFileInfo> list = recordDao.getDevVideoFiles(device.getTopDev());
            for (int i = 0; i < list.size(); i++) {
                DevFileInfo file = list.get(i);
                if (file != null && file.name.equalsIgnoreCase(fileName)) {
                    // Example: a file spanning 120 s at scale 1 played to 119500 ms is kept, since
                    // 120000 > 119500. A file played to 120000 ms hands over to the next file.
                    if ((file.endTime - file.startTime) * 1000L > playedTime * file.scale) {
                        return file;
                    }
                    VLog.v(TAG, "try get  next file");
                    // If the matched file is the last one in the list, the scan continues with no
                    // result.
                    int next = i + 1;
                    if (next < list.size()) {
                        VLog.v(TAG, "get next file");
                        return list.get(next);
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Walks the device file list from startFile, adding each file's play seconds (camera seconds
     * divided by scale, minus the offset for the first), until the sum passes max. It returns the
     * camera-second span to download, and sets downDurationSeconds to the play seconds. Example:
     * files of 0–120 s and 120–300 s at scale 1 with a 30000 ms offset give 90, then 270. With max
     * 300 the result is 300 − 0 − 30 = 270. With max 200 it is 270 − 70 = 200.
     */
    private long computeStartOffset(DevFileInfo startFile, long offsetTime, long min, long max) {
        // 返回值： 小于0 错误
        if (startFile == null) {
            VLog.v(TAG, "startFile == null");
            return -1;
        } else {
            VLog.v(TAG, "startFile =" + startFile.toString() + ",offset=" + offsetTime);
        }
        // -2 means the device has no listed files.
        List<DevFileInfo> list = recordDao.getDevVideoFiles(device.getTopDev());
        if (list == null || list.isEmpty()) {
            return -2;
        }
        long totalPlayDuration = 0;
        DevFileInfo endFile = null;
        boolean flag = false;
        try {
            // Offset of the start file in camera seconds. It is subtracted from the span so the
            // result counts from the cut point.
            long startTime = (long) (offsetTime * startFile.scale) / 1000;
            for (int i = 0; i < list.size(); i++) {
                // Files listed before startFile are passed over. flag marks that the start has
                // been found, and later files are added.
                if (!flag && startFile.equals(list.get(i))) {
                    totalPlayDuration = totalPlayDuration + (long) ((startFile.endTime - startFile.startTime) / startFile.scale - offsetTime / 1000);
                    fileList.add(startFile);
                    // A scaled start file means the clip is compressed from its first second.
                    if (startFile.scale != 1 && compressIndex == -1) {
                        compressIndex = 0;
                    }
                    VLog.v(TAG, " start PlayDuration+=" + totalPlayDuration + " " + startFile.name);
                    flag = true;
                }
                // Each file after the start is added once, in list order, so fileList matches the
                // order the download runs through.
                if (flag && !startFile.equals(list.get(i))) {
                    // Play seconds counted before this first scaled file. onProgress uses them to
                    // tell when the download reaches compressed content.
                    if (list.get(i).scale != 1 && compressIndex == -1) {
                        compressIndex = totalPlayDuration;
                    }
                    // The play length of a scaled file is its camera length divided by its scale.
                    totalPlayDuration = totalPlayDuration + (long) ((list.get(i).endTime - list.get(i).startTime) / list.get(i).scale);
                    fileList.add(list.get(i));
                    VLog.v(TAG, "totalPlayDuration+=" + totalPlayDuration + " " + list.get(i).name);
                }
                /*
                 * 找到结束的时候的结束值
                 */
                if (totalPlayDuration > max) {
                    endFile = list.get(i);
                    DevFileInfo finalEndFile = endFile;
                    VLog.v(TAG, "has find  the end endFile=" + finalEndFile.toString() + ",totalPlayDuration=" + totalPlayDuration);
                    break;
                }
            }

            // Checked before the end file is handled, so a too-short total is rejected even if the
            // list was used up.
            if (totalPlayDuration < min) {
                VLog.v(TAG, "totalPlayDuration =" + totalPlayDuration + ",minPlayDuration=" + min);
                // 少于最短时长，太短不能下载
                return -100;
            }
            // The list ran out before max: the clip extends to the end of the last listed file.
            if (endFile == null) {
                downDurationSeconds = totalPlayDuration;
                // 最后一个文件的时间-开始的时间
                return list.get(list.size() - 1).endTime - startFile.startTime - startTime;
            } else {
                // The overshoot (total − max) is converted back to camera seconds with the end
                // file's scale and cut off the span.
                downDurationSeconds = max;
                return (endFile.endTime - startFile.startTime - startTime) - (long) ((totalPlayDuration - max) * endFile.scale);
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Sets the saved-clip seek bar range and end label from a length in ms. A negative length is
     * ignored.
     */
    private void setMaxProgress(long max) {
        if (max < 0L) {
            VLog.v(TAG, "max < 0");
            return;
        }

        if (playerSeekBar != null) {
            playerSeekBar.setMax((int) max);
        }
        if (endTimeText != null) {
            endTimeText.setText(formatTime(max));
        }

    }

    /**
     * Clamps a negative time to 0, moves the seek bar and start label, and remembers the time in
     * bgPlayTime.
     */
    private void setProgress(long time) {
        if (time < 0L) {
            time = 0;
        }
        bgPlayTime = time;
        if (playerSeekBar != null) {
            playerSeekBar.setProgress((int) time);
        }
        if (startTimeText != null) {
            startTimeText.setText(formatTime(time));
        }
    }

    // 设置下载进度的最大值
    private void setDownProgressMax(long max) {
        // The bar always counts in percent. Only the end label shows the expected length in ms.
        if (downProgressBar == null || endTimeText == null) {
            return;
        }
        downProgressBar.setMax(100);
        endTimeText.setText(formatTime(max));
    }

    // 视频开始播放，可以拿到总时间
    private void onPlayerTick() {
        // Only the saved clip in the downed state is ticked; any other state ends the PLAY loop.
        if (state != CropState.downed) {
            VLog.v(TAG, "operatState:" + state);
            return;
        }
        // 计算播放的时光
        if (videoDuration <= 0) {
            // Read once per clip: when videoDuration is still zero or less, the total comes from
            // getCurrentPosition().
            videoDuration = cropVideoView.player.getCurrentPosition();
            // 设置文件视频的最大时长
            setMaxProgress(videoDuration);
        }
        // 得到播放时间 0-playDowning 之间。
        long curtime = cropVideoView.player.getDuration();
        // A time at or past the total is clamped, which marks the end as reached.
        if (curtime < videoDuration) {
        } else {
            VLog.w(TAG, "curime > videoDuration:" + curtime + "," + videoDuration);
            curtime = videoDuration;
            reachedEnd = true;
        }
        setProgress(curtime);
        // 继续播放，同时刷新播放的时间
        if (cropVideoView.player.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING && !seekTracking) {
            // The tick requeues itself only while the player is playing and no drag is in
            // progress. Playback resuming, or requestPlayerTick, starts it again.
            messageHandler.sendEmptyMessageDelayed(MSG.PLAY, refreshInterval);
        }
        VLog.v(TAG, "Message Player status=" + cropVideoView.player.getState() + " " + videoDuration + " " + curtime + " " + seekTracking + " " + cropVideoView.player.isPaused());
        // The view updates its play and pause controls from the player state on every tick.
        cropVideoView.onPlayerStatusChanged(cropVideoView.player.getState());
        // 持续播放中
        if (reachedEnd && cropVideoView.player.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING && curtime <= 0) {
            // When the end has been reached and the player is playing again from zero, this
            // schedules one pause after loopDelay and clears the flag.
            reachedEnd = false;
            messageHandler.sendEmptyMessageDelayed(MSG.REPLAY_VIDEO_DELAY, loopDelay);
        }
    }

    /**
     * Runs each second in playback. It shows the camera clock as the start time plus the played ms
     * minus playbackOffset. It steps the crop seek bar by one whenever the played time has moved
     * on by one bar step.
     */
    protected void updateBackPlayer() {
        long curtime = cropVideoView.player.getDuration();
        if( curtime <= 0){
            lastPlayerTime = 0;
        } else if (heartbeatTime > 0 && isPlayback()) {
            // heartbeatTime is in seconds; the played ms after playbackOffset are added to it to
            // give the camera time.
            showTime(heartbeatTime * 1000 + curtime - playbackOffset);
        }
        // Seconds of camera time per bar step. Example: a 600 s range on a bar of 300 steps gives
        // 2 s per step.
        float timePerSecord = (cropSeekBar.maxTime - cropSeekBar.minTime) / (float) (cropSeekBar.getMax());
        long diff = 0;
        // The first call after a reset only records the base, so the bar does not jump on the
        // first tick.
        if (lastPlayerTime != 0) {
            // 上次播放的时间不为0
            diff = curtime - lastPlayerTime;
        } else {
            lastPlayerTime = curtime;
        }
        VLog.v(TAG, "updatebackPlayer=" + curtime + " " + diff + " " + cropSeekBar.getProgress() + " " + timePerSecord + " " + cropSeekBar.getMax() + " " + cropVideoView.player.getCurrentPosition());
        // At most one step per tick. With 2 s per step the bar moves when the player is 2000 ms
        // past the last base, and the base then moves to the current time.
        if (diff / 1000f >= timePerSecord) {
            lastPlayerTime = curtime;
            int curProgress = cropSeekBar.getProgress() + 1;
            cropSeekBar.setProgress(curProgress);
        }
    }

    /** The screen's time shows the camera time that plays, or where the cut starts (ms, as the files are named). */
    private void showTime(long time) {
        ((TextView) activity.findViewById(R.id.time_current)).setText(TimeUtils.formatFull(time, false));
    }

    // 下载进度的回调函数，可以更新后面的下载进度
    private void onDownloadProgressTick() {
        // Requeues itself every 500 ms; onDownloadFinished and resetData remove it.
        messageHandler.sendEmptyMessageDelayed(MSG.DOWNLOAD_PROGRESS, 500);
        downStateCounter++;
        int mod = 1;
        // With mod 1 the counter goes 0→1 (hide, then set to -1), -1→0 (show), 0→1 (hide), so the
        // state image blinks with one tick per phase.
        if (downStateCounter >= mod) {
            downStateImg.setVisibility(View.GONE);
            downStateCounter = -1;
        } else {
            downStateImg.setVisibility(View.VISIBLE);
        }
        VLog.v(TAG, "listener DownloadProgress=" + downloadedBytes + " " + fileMaxLength);
    }

    // 下载过程，下载速度刷新；
    private void onDownloadSpeedTick() {
        // Drops any tick already queued before rescheduling, so onStart and the final tick from
        // onFinish never leave two loops running.
        messageHandler.removeMessages(MSG.DOWNLOAD_TIME_STAMP);
        if (downloadedBytes > fileMaxLength) {
            downloadedBytes = fileMaxLength;
        }
        // Example: 5 MB of 10 MB with downDurationSeconds 300 gives 0.5, 150 s downloaded and 50
        // percent.
        downProgress = ((float) downloadedBytes) / fileMaxLength;
        // If fileMaxLength is still 0, the ratio is not a finite number.
        downTimeLength = (int) (downDurationSeconds * downProgress);
        int progress = (int) (downProgress * 100);
        updateDownInfo(progress);
        // 更新进度 下载的起始时间和结束时间
        updateDownTime(false);
        // 更新下载的速度
        updateSpeedText();
        // The base moves only after the speed text has used it, so each tick shows the bytes of
        // the last second.
        lastDownloadedBytes = downloadedBytes;
        VLog.v(TAG, "DownloadProgress=" + downloadedBytes + " " + fileMaxLength);
        messageHandler.sendEmptyMessageDelayed(MSG.DOWNLOAD_TIME_STAMP, 1000);
    }

    /**
     * Shows the bytes received since the last one-second tick as a size per second.
     */
    private void updateSpeedText() {
        if (speedText == null) {
            return;
        }
        long currentBytes = downloadedBytes - lastDownloadedBytes;
        String speedStr = FileUtils.showFileSize(currentBytes);
        speedText.setText(speedStr + "/S");
    }

    /**
     * The secondary progress of the bar shows the download percentage, and the label shows
     * downTimeLength as mm:ss.
     */
    private void updateDownInfo(int progress) {
        if (downProgressBar == null || downedTimeText == null || startTimeText == null) {
            return;
        }
        downProgressBar.setSecondaryProgress(progress);
        String downtextsString = formatTime(downTimeLength * 1000L);
        downedTimeText.setText(downtextsString);
        VLog.v(TAG, "updateDownInfo:" + downProgress + " " + downtextsString + " " + downedTimeText.getText().toString() + " " + downTimeLength);

    }

    /**
     * Converts a camera time in ms to UTC with the activity's offset, looks up the recorded GPS
     * point, and caches it under its frame index. updateSportView then draws it as playback
     * reaches that frame. When no point exists or there is no controller, nothing is stored.
     */
    private void onDownTimeChange(long time, int index) {
        long utcTime = time - LivePlayerActivity.TIMEZONE_OFFSET;
        GpsRmcInfo info = AppServices.getInstance().trackService.findPointByTime(utcTime);
        VLog.v(TAG, "onDownTimeChange  time:" + utcTime + " " + index + " " + info);
        if (info == null || sportController == null) {
            return;
        }
        // The first point found shows the sport view through the handler, which skips models in
        // mode 1.
        if (!srSportActive) {
            srSportActive = true;
            messageHandler.sendEmptyMessage(MSG.SHOW_SPORT_VIEW);
        }
        // Put overwrites an earlier point for the same index, so each frame keeps its latest
        // lookup.
        sportInfoMap.put(index, info);
        sportController.appendTrackPoint(info, true);
    }

    /**
     * SR frame mapping in mode 1: it turns the played ms into a frame index, walks fileList as
     * each file's play seconds are used up, and asks the sport view for the frame inside the
     * current file.
     */
    private void updateSportProgress(long duration) {
        if (downMode != 1) {
            return;
        }
        // Ms per frame. Example: 10 frames per second give 100, so 2350 ms is frame 23.
        long mFps = 1000 / framesPerSecond;
        int curIdx = (int) (duration / mFps);
        // Once frames have started, a call more than SPORT_LOOP frames past the last one is
        // dropped without moving lastProgressIndex.
        if (lastProgressIndex != 0 && curIdx - lastProgressIndex > MSG.SPORT_LOOP) {
            return;
        }
        if (curIdx > lastProgressIndex && fileIndex < fileList.size()) {
            lastProgressIndex = curIdx;
            long time = 0;
            DevFileInfo file = fileList.get(fileIndex);
            // For the first file the frame count starts at the cut offset, and the file ends after
            // its play seconds minus the skipped seconds. Example: 120 s at scale 1 with a 30000
            // ms offset ends at 90 s.
            if (fileIndex == 0) {
                time = offsetTime;
                segmentEndTime = (long) ((file.endTime - file.startTime) / file.scale) - time / 1000;
            }
            // When the played seconds pass the file's end, the next file becomes current, its
            // frames are counted from this index, and its SR data is analysed.
            if (duration / 1000 >= segmentEndTime) {
                fileIndex = fileIndex + 1;
                segmentStartIndex = curIdx;
                if (fileIndex < fileList.size()) {
                    file = fileList.get(fileIndex);
                    segmentEndTime += (long) ((file.endTime - file.startTime) / file.scale);
                    analyzeSrData(file.name);
                }
            }
            // Example: offset 30000 ms at 100 ms per frame is 300; at frame 50 in the first file
            // the frame is 350.
            long index = time / mFps + (lastProgressIndex - segmentStartIndex);
            sportView.updateFrame((int) index);
        }
    }

    /**
     * Heartbeat step, every 30 ms. It turns the played ms into a frame index and adds one track
     * point per new frame. While downloading, it takes the point cached by onDownTimeChange.
     * Otherwise it looks the point up by camera time.
     */
    public void updateSportView() {
        long currentDuration = cropVideoView.player.getDuration();
        // In playback, the played ms are counted from the requested start so that they line up
        // with heartbeatTime.
        if (isPlayback()) {
            currentDuration -= playbackOffset;
        }

        // 运动距离-更新gps，如果下载-gps回放
        int fps = 1000 / framesPerSecond;
        int currentIndex = (int) (currentDuration / fps);
        // A jump of more than SPORT_LOOP frames after the first is ignored, and lastSportIndex
        // stays where it was.
        if (lastSportIndex != 0 && currentIndex - lastSportIndex > MSG.SPORT_LOOP) {
            return;
        }
        // Example: 1000 ms per frame, heartbeatTime 5000 s and 12400 ms played give frame 12 and
        // camera time 5012000 ms.
        if (currentIndex > lastSportIndex) {
            long disDuration = currentIndex * fps;
            VLog.v(TAG, "updateSportView:" + currentIndex + " " + lastSportIndex + " " + disDuration);
            lastSportIndex = currentIndex;
            // The map may have no point for this frame; the lookup result is passed on either way.
            if (isDownloading()) {
                sportController.appendTrackPoint(sportInfoMap.get(lastSportIndex), false);
            } else {
                onPlayTimeChange(heartbeatTime * 1000 + disDuration);
            }

        }
    }

    /**
     * Records the playback start time in seconds for the GPS heartbeat in mode 0. It returns false
     * without the player or the controller, or in mode 1, and startPlayback then does not start
     * the loop.
     */
    private boolean startHeartbeat(long seekTime) {
        if (cropVideoView.player == null || sportController == null) {
            return false;
        }
        if (downMode != 0) {
            return false;
        }
        heartbeatTime = seekTime;
        VLog.v(TAG, "startHeartbeatTimer " + heartbeatTime + " " + TimeUtils.formatFull(heartbeatTime * 1000, false));
        // If the player has not yet advanced, the index is reset and the point at the start time
        // is drawn at once.
        if (cropVideoView.player.getDuration() == 0) {
            lastSportIndex = 0;
            onPlayTimeChange(heartbeatTime * 1000);
        }
        return true;
    }

    /**
     * Stops the 30 ms heartbeat and resets its frame index, so a later start draws from frame 0.
     */
    private void stopHeartbeat() {
        VLog.v(TAG, "stopHeartbeatTimer");
        messageHandler.removeMessages(MSG.UPDATE_SPORT_DATA);
        lastSportIndex = 0;
    }

    /**
     * Looks up the GPS point for a camera time in ms, after the UTC offset, and appends it. The
     * call is made even when no point is found. The first point found shows the sport view, except
     * on mode-1 models.
     */
    public void onPlayTimeChange(long oriTime) {
        long utcTime = oriTime - LivePlayerActivity.TIMEZONE_OFFSET;
        GpsRmcInfo info = AppServices.getInstance().trackService.findPointByTime(utcTime);
        VLog.v(TAG, "onPlayTimeChange  time:" + utcTime + " " + lastSportIndex + " " + info);
        if (sportController == null) {
            return;
        }
        // srSportActive ensures the view is shown only once per playback.
        if (!srSportActive && info != null) {
            srSportActive = true;
            if (DeviceSupport.getModeForModel(device.model) != 1) {
                showSportView();
            }
        }
        // Passed with false, unlike onDownTimeChange, which passes true when caching points during
        // download.
        sportController.appendTrackPoint(info, false);
    }

    /**
     * Sets sport type 0 and the current frequency before showing the view, so the first point is
     * drawn at the right rate.
     */
    private void showSportView() {
        sportController.setSportType(0);
        sportController.setFrequency(framesPerSecond);
        sportView.setVisibility(View.VISIBLE);
        srToggleImg.setVisibility(View.VISIBLE);
    }

    /**
     * The SR start time is the timestamp parsed from the played file name plus the point offset.
     * Nothing happens without a URL or a player.
     */
    private void startSrSport(PlaybackPoint point) {
        if (!StringUtils.isEmpty(point.playerUrl) && cropVideoView.player != null) {
            long time = SportFileUtils.parseTimestamp(SportFileUtils.normalizeFileName(point.playerUrl)) + point.offset;
            initSrSport(point.playerUrl, time);
        }
    }

    /**
     * Enables SR drawing only when the file is unscaled and SportHandHelper reports type 7.
     * Otherwise it disables and hides the sport view. When enabled, it switches to 10 frames per
     * second and loads preview data. The callback shows or hides the toggle and returns
     * srReviewOn.
     */
    private void initSrSport(String file, long time) {
        int fileType = -1;
        // Scaled files keep type -1, so they never count as SR video.
        if (PlaybackFileInfo.parseFileScale(FileUtils.getFileName(file)) == 1.0F) {
            fileType = SportHandHelper.isHasPictureVideoData(device, file);
        }
        VLog.v(TAG, "initSrSport priview type:" + fileType);
        srSportActive = fileType == 7;
        if (!srSportActive) {
            if (sportController != null) {
                sportController.setEnabled(false);
                sportController.resetWithTime(time);
                sportView.setVisibility(View.GONE);
                srToggleImg.setVisibility(View.GONE);
            }
        } else {
            // The frequency has to be set on the controller before initPreviewData reads the file.
            framesPerSecond = 10;
            sportController.setFrequency(framesPerSecond);
            sportController.setShowMarker(false);
            // A positive time is passed on as the view's creation time. onVideoRequested passes
            // -1, which skips that step.
            sportController.initPreviewData(device, file, time, false, new VCallBack() {
                @Override
                public Object callBack(Object param) {
                    boolean hasData = (boolean) param;
                    if (hasData) {
                        srToggleImg.setVisibility(View.VISIBLE);
                    } else {
                        sportView.setVisibility(View.GONE);
                        srToggleImg.setVisibility(View.GONE);
                    }
                    if (time > 0) {
                        sportView.setCreateTime(time);
                    }
                    return srReviewOn;
                }
            });
        }
    }

    /**
     * Runs SR feature analysis of a file in the background. The work is done only for unscaled
     * files while the clip has not been marked compressed, and the result is written under the
     * track folder named from the device's bssid. On the main side, a result feeds the sport view
     * and turns it on, and no result hides it.
     */
    private void analyzeSrData(String path) {
        new VTask<Object, Object>() {
            @Override
            protected Object doBackground(Object param) {
                String fileName = FileUtils.getFileName(path);
                // Scale is parsed from the file name; compressed content is skipped even when the
                // name says scale 1.
                if (PlaybackFileInfo.parseFileScale(fileName) == 1.0F && !fileCompressed) {
                    return sportController.analyseSrFeature(path, StorageManager.trackDir + FileUtils.forceTrimFileName(device.bssid), false);
                }
                return null;
            }

            @Override
            protected void doPost(Object result) {
                VLog.v(TAG, "AnalysisSrDataDowning --> " + (result != null));
                // A result is treated as SR_S_FEATURE_INFO and drawn from frame 0.
                if (result != null) {
                    SR_S_FEATURE_INFO featureInfo = (SR_S_FEATURE_INFO) result;
                    sportView.setSrData(featureInfo, 0);
                    sportController.setEnabled(true);
                    sportView.setVisibility(View.VISIBLE);
                    srToggleImg.setVisibility(View.VISIBLE);
                } else {
                    sportController.setEnabled(false);
                    sportView.setVisibility(View.GONE);
                    srToggleImg.setVisibility(View.GONE);
                }
            }
        };

    }

    /**
     * Formats ms as mm:ss. The sign is dropped, and hours wrap within the minutes: 3725000 ms is
     * 3725 s, 5 s and 62 min, shown as "02:05".
     */
    private String formatTime(long time) {
        StringBuilder stringBuilder = new StringBuilder();
        time = Math.abs(time) / 1000;
        int second = (int) (time % 60);
        time /= 60;
        int minutes = (int) (time % 60);

        stringBuilder.append(String.format("%02d:%02d", minutes, second));

        return stringBuilder.toString();
    }

    /**
     * Finishes a proxy download: it renames the finished file to its final clip name, records it
     * in the video database, prepares the sport data from it, and then switches to the downed
     * state and plays it. Either path being empty counts as a failed download.
     */
    private void onDownloadFinished(final String sour, final String target) {
        // The view is hidden through the app handler, and not while the activity is finishing.
        if (StringUtils.isEmpty(sour) || StringUtils.isEmpty(target)) {
            ToastUtils.showLong(R.string.play_live_crop_down_video_error);
            if (!activity.isFinishing()) {
                AppServices.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCropView();
                        if (sportController != null) {
                            sportView.setVisibility(View.GONE);
                            srToggleImg.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        // The download ticks are removed before any return, so none keep running once the download
        // has ended.
        messageHandler.removeMessages(MSG.DOWNLOAD_PROGRESS);
        messageHandler.removeMessages(MSG.DOWNLOAD_TIME_STAMP);
        messageHandler.removeMessages(MSG.UPDATE_SPORT_PROGRESS);

        // When the activity is closing, no clip is saved. Both the "_part" and "_temp" forms of
        // the target name are deleted.
        if (activity.isFinishing()) {
            String dir = FileUtils.getFileUrlNoName(target);
            String fileName = FileUtils.getFileName(target);
            dir = dir + "/";

            // Example: ".../x_temp.mp4" deletes ".../x_part.mp4" and ".../x_temp.mp4".
            String temp = dir + fileName.replace("_temp", "_part");
            String finishPath = dir + fileName.replace("_part", "_temp");
            FileUtils.deleteFile(temp);
            FileUtils.deleteFile(finishPath);
            return;
        }
        // Renaming and database work run off the main thread. onPostExecute changes the views.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, Boolean>() {
            VideoItem item = null;

            @Override
            protected Boolean doInBackground(Object... params) {
                // Example: prefix "L_<time>", 150 seconds downloaded and source extension mp4 give
                // "L_<time>_150.mp4".
                String name = fileNamePrefix + "_" + downTimeLength + "." + FileUtils.getFileExtension(sour);
                // A clip that reached compressed content is named with "f_shrink_" instead of
                // "L_".
                if (fileCompressed && compressIndex >= 0) {
                    name = name.replace("L_", "f_shrink_");
                }
                item = new VideoItem(name, device.getTopDev());
                File newFile = new File(item.path);
                // If a clip with this name already exists, the new download is deleted and the
                // existing clip is used.
                if (newFile.exists()) {
                    FileUtils.deleteFile(target);
                    videoDuration = VideoOperator.getVideoDuration(item.path);
                    saveUrl = item.path;
                    downloadFile = item;
                    return true;
                }

                // A rename can fail for a moment, so it is tried up to four times, 200 ms apart,
                // before the save counts as failed.
                boolean success = new File(target).renameTo(newFile);
                int count = 0;
                while (!success && count < 3) {
                    ++count;
                    // retry;
                    VThreadUtil.sleep(200);
                    success = new File(target).renameTo(newFile);
                }
                if (!success) {
                    VLog.v(TAG, "start to copy fail");
                    return false;
                }
                videoDuration = VideoOperator.getVideoDuration(item.path);
                VLog.v(TAG, "video save name:" + name + " duration" + videoDuration + ",path:" + item.path + ",sour:" + sour);

                AppServices.getInstance().countTracker.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_END));

                item.duration = videoDuration;

                saveUrl = item.path;
                item.downloaded = true;
                // Inserts the item, or updates it when the path is already in the database, then
                // asks for a media scan of it.
                if (downloadManager.videoDao.findByPath(item.path) == null) {
                    downloadManager.videoDao.insert(item);
                } else {
                    downloadManager.videoDao.update(item);
                }
                downloadFile = item;
                downloadManager.videoDao.scanFiles(new String[]{item.path});
                AppServices.getInstance().sportTrackManager.refreshMotionTracks();

                // In mode 1, the SR preview is loaded from the saved file unless it was
                // compressed. Otherwise the sport view is hidden on the handler thread.
                if (sportController != null && downMode == 1) {
                    sportController.setEnabled(item.isSportEnabled);
                    sportController.pause();
                    int fileType = SportHandHelper.isHasPictureVideoData(device, item.path);
                    VLog.v(TAG, "save priview type:" + fileType);
                    // Compressed clips are forced to -1, so they never get a preview.
                    fileType = fileCompressed ? -1 : fileType;
                    if (fileType >= 0) {
                        sportController.setShowMarker(true);
                        sportController.setNeedShowTrack(true);
                        sportController.setVideoDuration(item.duration);
                        sportController.initPreviewData(device, item.path, 0, true, new VCallBack() {
                            @Override
                            public Object callBack(Object param) {
                                boolean hasData = (boolean) param;
                                if (hasData) {
                                    srToggleImg.setVisibility(View.VISIBLE);
                                } else {
                                    sportView.setVisibility(View.GONE);
                                    srToggleImg.setVisibility(View.GONE);
                                }
                                return srReviewOn;
                            }
                        });
                    } else {
                        messageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sportView.setVisibility(View.GONE);
                                srToggleImg.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (sportController != null && srSportActive) {
                    // In mode 0 with a track found, the GPX is written next to the clip and SR
                    // analysis is started. The callback returns srReviewOn.
                    sportController.saveGpxFile(item.path);
                    // sr分析
                    sportController.startAnalyseData(item.path, null, videoDuration, new VCallBack() {
                        @Override
                        public Object callBack(Object param) {
                            return srReviewOn;
                        }
                    });
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // If the screen was closed or hidden while saving, the result is not shown.
                if (activity.isDestroy() || isHidden()) {
                    return;
                }
                if (!result) {
                    VLog.v(TAG, "end to copy fail:" + target);
                    ToastUtils.showLong(R.string.play_live_crop_down_video_error);
                    hideCropView();
                    return;
                }
                // The order matters: the state is set first, then the seek bar range and view
                // state, and then the saved clip is played from 0 so the PLAY ticks find the
                // downed state.
                state = CropState.downed;
                waitingStop = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                setMaxProgress(videoDuration);
                setProgress(0);
                updateViewState();
                cropVideoView.playVideo(item.path, 0, null);
            }
        });
    }

    /**
     * 创建实例后，用来绑定外部的视图
     */
    public void bindViews(Device mdev, TextView titleText, ImageView mBackButton, TimeCropSeekBar cropSeekBar, RelativeLayout controlLayout, View topBar, View bottomBar) {
        // Binds the title, back button, crop seek bar, control layout and bars that
        // updateViewState changes. The title may be null.
        this.device = mdev;
        this.titleText = titleText;
        this.cropSeekBar = cropSeekBar;
        backButton = mBackButton;
        this.controlLayout = controlLayout;
        this.topBar = topBar;
        this.bottomBar = bottomBar;
    }

    /**
     * A true argument returns at once. A false one records that the screen went to the background,
     * along with the played ms, so resumeDownload can resume.
     */
    public void onBackground(boolean isBack) {
        if (isBack) {
            return;
        }
        inBackground = true;
        if (cropVideoView.player != null) {
            bgPlayTime = cropVideoView.player.getDuration();
            VLog.v(TAG, "playTimeWhenIntoBg=" + bgPlayTime);
        }
    }

    /**
     * In mode 1, a new video URL starts SR setup with no creation time. In mode 0, the offset is
     * cleared and the GPS heartbeat restarts at the given time.
     */
    public void onVideoRequested(String saveUrl, long timeStamp) {
        if (downMode == 1) {
            initSrSport(saveUrl, -1);
        } else {
            playbackOffset = 0;
            startHeartbeat(timeStamp);
        }
    }

    /**
     * The video is sized 50 px shorter than the given height at 16:9. Example: a height of 770
     * gives 720 × 1280.
     */
    public void setVideoSize(int width, int height) {
        videoHeight = height - 50;
        videoWidth = videoHeight * 16 / 9;
    }

    /**
     * Read by buildDownUrl to add the "_S" name suffix.
     */
    public void setSrEnabled(boolean enabled) {
        srMode = enabled;
    }

    /**
     * Stops the player, resets the sport controller and closes its writer. It also drops a pending
     * stop and the wait dialog, stops the heartbeat and shows the hidden layout.
     */
    public void hideCropView() {
        VLog.v(TAG, "hideCropView");
        if (sportController != null) {
            sportController.resetProgress();
        }
        // The player stops before the state changes, so later ticks see a stopped player in the
        // hide state.
        cropVideoView.stop();
        state = CropState.hide;
        waitingStop = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Only the heartbeat is removed here. The other ticks end themselves on the state check or
        // in resetData.
        stopHeartbeat();
        if (sportController != null) {
            sportController.closeWriter();
        }
        updateViewState();
    }

    /**
     * Binary search by start and end time, in seconds, over the device's file list, which must be
     * sorted by time. It returns the file holding the time with its offset, or null. When the time
     * falls in a gap, the file just before the gap is used if the search last moved right.
     */
    public PlaybackPoint findPlaybackPoint(long time) {
        List<DevFileInfo> list = recordDao.getDevVideoFiles(device.getTopDev());
        int min = 0;
        int max = list.size() - 1;
        int mid = -1;
        int correctMid = -1;

        // The search stops when a file holds the time, or when the range is empty and the last
        // probe becomes correctMid.
        while (true) {
            if (min > max) {
                // 未找到，记录最后查找的位置
                correctMid = mid;
                mid = -1;
                break;
            }
            mid = (min + max) / 2;
            if (time < list.get(mid).startTime) {
                max = mid - 1;
            } else if (time > list.get(mid).endTime) {
                min = mid + 1;
            } else {
                correctMid =mid;
                break;
            }
        }
        // The condition correctMid <= max holds only when the last step moved past the end of
        // correctMid, so the time lies after that file. An empty list leaves both at -1, which
        // gives null.
        if (-1 == mid && -1 != correctMid && correctMid <= max) {
            VLog.i(TAG, "PlaybackFile seekTime is out of list");
            mid = correctMid;
        }
        try {
            if (-1 != mid && list.size() > mid) {
                DevFileInfo index = list.get(mid);
                PlaybackPoint point = new PlaybackPoint();
                point.playerUrl = device.getTopDev().buildUrl(index.name);
                point.name = index.name;
                // Ms into the file: camera seconds divided by scale and rounded up. Example: 45 s
                // in at scale 1 gives 45000, and at scale 2 it gives 23000.
                point.offset = (int) Math.ceil((time - index.startTime)/index.scale) * 1000;
                return point;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 开始回放
     */
    public void startPlayback(long time) {
        // Clears the download state and any queued ticks from an earlier session before the new
        // playback.
        resetData();
        // Layout is sized only on the first call, with the size from setVideoSize.
        adjustLayout();
        PlaybackPoint point = findPlaybackPoint(time);

        if (point == null) {
            VLog.v(TAG, "get playback point failed.");
            return;
        } else {
            VLog.v(TAG, "startPlayBack:" + TimeUtils.format(time * 1000, "yyyyMMddHHmmss", false) + "," + point.toString());
        }
        // Pauses the device's own downloads with no listener, so nothing is waiting for them to
        // stop.
        startDeviceDownload(null, false);
        state = CropState.playback;
        updateViewState();
        cropVideoView.playLoadView.setVisibility(View.GONE);
        // Playback starts at the point's offset, and that offset is stored so the clock and sport
        // indexes count from it.
        cropVideoView.playVideo(point.playerUrl, point.offset, null);
        playbackOffset = point.offset;
        // Starts the once-a-second clock and crop seek bar loop.
        messageHandler.sendEmptyMessage(MSG.BG_PLAY);
        srSportActive = false;

        lastSportIndex = 0;
        sportInfoMap.clear();
        // The controller is created once and reused across playbacks.
        if (sportController == null) {
            sportController = new SportHandlerMgr(sportView, null, cropVideoView.player);
        }
        // In mode 1, the SR path takes over, and no GPS heartbeat runs.
        if (DeviceSupport.getModeForModel(device.model) == 1) {
            downMode = 1;
            sportController.setSportType(1);
            startSrSport(point);
            return;

        }
        // The frame rate is the larger of the top device's streamIndex and reconnectTimes, or 1
        // when both are zero.
        int frequency = Math.max(device.getTopDev().streamIndex, device.getTopDev().reconnectTimes);
        framesPerSecond = frequency != 0 ? frequency : 1;
        downMode = 0;
        sportView.setVisibility(View.GONE);
        srToggleImg.setVisibility(View.GONE);
        sportController.closeWriter();
        sportController.setSportType(downMode);
        // The 30 ms heartbeat starts only when startHeartbeat has accepted the start time.
        if (startHeartbeat(time)) {
            messageHandler.sendEmptyMessage(MSG.UPDATE_SPORT_DATA);
        }
    }

    /**
     * Restores the download counters and the 300-second default, clears the download views,
     * removes the play and download ticks, and empties the file walk used for track mapping.
     */
    private void resetData() {
        VLog.v(TAG, "reset data");
        downDurationSeconds = 300;
        fileMaxLength = 0;
        downloadedBytes = 0;
        lastDownloadedBytes = 0;
        downProgress = 0;
        downTimeLength = 0;
        downStateCounter = 0;
        updateDownInfo(0);
        updateDownTime(true);
        downStateImg.setVisibility(View.VISIBLE);
        // BG_PLAY and PLAY are removed too, so no tick from an earlier session runs against the
        // new one.
        messageHandler.removeMessages(MSG.BG_PLAY);
        messageHandler.removeMessages(MSG.PLAY);
        messageHandler.removeMessages(MSG.DOWNLOAD_TIME_STAMP);
        messageHandler.removeMessages(MSG.UPDATE_SPORT_PROGRESS);

        messageHandler.removeMessages(MSG.DOWNLOAD_PROGRESS);
        downloadTime = 0;
        // fileList is cleared here because computeStartOffset appends to it without clearing.
        fileList.clear();
        fileIndex = 0;
        lastProgressIndex = 0;
        offsetTime = 0;
        segmentEndTime = 0;
        segmentStartIndex = 0;
    }

    /**
     * Labels for the start and finish buttons are set only for simplified Chinese and US English;
     * other locales get empty labels.
     */
    private void initTimeLabels() {
        if (Locale.SIMPLIFIED_CHINESE.equals(AppConfig.currentLocale) || Locale.US.equals(AppConfig.currentLocale)) {
            startLabel.setText(R.string.play_live_crop_downed_start);
            endLabel.setText(R.string.play_live_crop_downed_end);
        } else {
            startLabel.setText("");
            endLabel.setText("");
        }
    }

    /**
     * With clear, the bar and start label go back to zero. Otherwise the bar shows played over
     * total as a percentage, and the label shows the played time.
     */
    private void updateDownTime(boolean clear) {
        if (downProgressBar == null || startTimeText == null) {
            return;
        }
        if (clear) {
            downProgressBar.setProgress(0);
            startTimeText.setText(formatTime(0));
            return;
        }
        // getCurrentPosition() is the total and getDuration() the played ms, as elsewhere in this
        // class.
        long curTime = cropVideoView.player.getCurrentPosition();
        long downloadDuration = cropVideoView.player.getDuration();
        float progress = (float) downloadDuration / curTime;
        downProgressBar.setProgress((int) (100 * progress));
        startTimeText.setText(formatTime(downloadDuration));
        VLog.v(TAG, "updateDownInfo second value=" + downloadDuration + " " + curTime);
    }

    /**
     * A file and a position in it, as found by findPlaybackPoint for startPlayback and SR setup.
     */
    static class PlaybackPoint {

        public String name;
        /**
         * Ms into the file, after dividing by the file's scale.
         */
        public long   offset;
        public String playerUrl;

        @Override
        public String toString() {
            return "{name:" + name + ",offset:" + offset + " playerUrl=" + playerUrl + "}";
        }
    }

    /**
     * Turns the device's super download off on its own VRunnable thread, whatever the class name
     * says. refreshDownloadState uses it when the crop screen gives the device back.
     */
    static class SuperDownloadEnableTask extends VRunnable {
        private Device device;

        public SuperDownloadEnableTask(String name, Device dev) {
            super(name);
            device = dev;
        }

        @Override
        public void vrun() {
            AppServices.getInstance().deviceManager.setSuperDownload(device, false);
        }

    }

    /**
     * Screen states. hide, playback, downing and downed are the ones updateViewState lays out.
     */
    public enum CropState {
        hide,
        playback,
        downing,
        downed,
        error,
        cancel
    }

    /**
     * Prepares the device for a clip download: super download is switched on off the main thread,
     * thumb caches are paused when asked, other downloads are stopped for devices without a
     * relation, and the listener is set on the top device's manager. It returns true only when
     * that manager exists. startDownload then waits for onDownloadIdle before playing, and
     * otherwise plays at once.
     */
    private boolean startDeviceDownload(DeviceDownloadManager.DownloadStateListener listener, boolean needDeleteFiles) {
        if (device == null || device.getTopDev() == null) {
            return false;
        }

        // Runs on its own thread, so the download setting does not block the caller.
        new VRunnable("setSuperDownloadEnable") {
            @Override
            public void vrun() {
                AppServices.getInstance().deviceManager.setSuperDownload(device.getTopDev(), true);
            }
        }.start();
        // Thumb caches of the top device, and of its relay child when there is one, are paused so
        // they do not compete with the clip download.
        if (needDeleteFiles) {
            ThumbCache cache = recordDao.getThumbCache(device.getTopDev());
            if (cache != null) {
                cache.paused = true;
            }
            if (device.isRelayDevice()) {
                if (device.getTopDev().isUnknownDevice()) {
                    cache = recordDao.getThumbCache(device);
                } else {
                    cache = recordDao.getThumbCache(device.getFirstChild());
                }
                if (cache != null) {
                    cache.paused = true;
                }
            }
        }
        // A device without a relation has all device downloads stopped through a null argument.
        if (!device.hasRelation()) {
            downloadManager.downloadManager.stopDeviceDownload(null);
        }
        // The top device gets the listener, and a relay child's listener is cleared so only one
        // idle callback reaches this class.
        DeviceDownloadManager deviceDownloadMgr = downloadManager.downloadManager.getDeviceMgr(device.getTopDev());
        if (deviceDownloadMgr != null) {
            deviceDownloadMgr.setListener(listener);
            // 双设备时清除子设备的监听器
            if (device.isRelayDevice()) {
                if (device.getTopDev().isUnknownDevice()) {
                    deviceDownloadMgr = downloadManager.downloadManager.getDeviceMgr(device);
                } else {
                    deviceDownloadMgr = downloadManager.downloadManager.getDeviceMgr(device.getFirstChild());
                }
                if (deviceDownloadMgr != null) {
                    deviceDownloadMgr.setListener(null);
                }
            }
            // If the child manager is missing, the result is still true, because only the top
            // manager carries the listener.
            return true;
        }
        return false;
    }

    /**
     * Reverses startDeviceDownload: super download is switched off and the listener is cleared.
     * Downloads are stopped when the device downloads on its own, and the thumb caches are
     * resumed.
     */
    public void refreshDownloadState() {
    	if (device == null || device.getTopDev() == null) {
            return;
        }
        // 执行下载恢复后续的停止操作
		new SuperDownloadEnableTask("setSuperDownloadEnable",
				device.getTopDev()).start();
    	// The listener is cleared first, so stopping the manager below does not call back into
    	// this class.
    	DeviceDownloadManager deviceDownloadMgr = downloadManager.downloadManager.getDeviceMgr(device.getTopDev());
		if (null != deviceDownloadMgr) {
			deviceDownloadMgr.clearListener();
		}
        // Only devices set to download on their own have their managers stopped here. A relay
        // child is stopped the same way.
        if (device.getTopDev().autoDown && deviceDownloadMgr != null) {
            deviceDownloadMgr.stop();
            if (device.isRelayDevice()) {
                if (device.getTopDev().isUnknownDevice()) {
                    deviceDownloadMgr = downloadManager.downloadManager.getDeviceMgr(device);
                } else {
                    deviceDownloadMgr = downloadManager.downloadManager.getDeviceMgr(device.getFirstChild());
                }
                if (deviceDownloadMgr != null) {
                    deviceDownloadMgr.stop();
                }
            } else {
                VLog.i(TAG, "deviceDownloadMgr==null restart all");
                try {
                    // For a non-relay device, isDeviceDownloading is called with a null device,
                    // and any exception is logged.
                    downloadManager.downloadManager.isDeviceDownloading((Device) null);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
            }
        }

        // Caches paused in startDeviceDownload are resumed whether or not they were paused.
        ThumbCache cache = recordDao.getThumbCache(device.getTopDev());
        if (cache != null) {
            cache.paused = false;
        }
        if (device.isRelayDevice()) {
            if (device.getTopDev().isUnknownDevice()) {
                cache = recordDao.getThumbCache(device);
                if (cache != null) {
                    cache.paused = false;
                }
            } else {
                cache = recordDao.getThumbCache(device.getFirstChild());
                if (cache != null) {
                    cache.paused = false;
                }
            }
        }
	}

    /**
     * Each id is checked on its own, so one click matches at most one branch. The finish branch
     * requires at least 5 seconds downloaded before it saves.
     */
    @Override
    public void onClick(View v) {
        // 回放的时候点击了下载
        if (v.getId() == R.id.btn_sr_toggle) {
            if (sportController != null) {
                srReviewOn = sportController.toggleVisibility();
                srToggleImg.setImageResource(srReviewOn ? R.drawable.btn_player_sr_review_open : R.drawable.btn_player_sr_review_close);
            }
        } else if (v.getId() == R.id.crop_video_down_btn_layout) {
            startDownload();
        }

        // 结束下载
        if (v.getId() == R.id.crop_video_finish_btn_layout) {
            // 如果未下载到5S之内，提示
            if (downTimeLength < 5) {
                VLog.i(TAG, "playDowning Progress downTimeLenth<5");
                ToastUtils.showLong(R.string.play_live_file_too_small);
                return;
            }
            finishDownload();
        }

        // 分享视频并获取其对应的URL
        if (v.getId() == R.id.crop_video_share_img) {
            // Playback stops before sharing. The saved path is shared as a file URI along with its
            // length in ms.
            if (saveUrl != null) {
                cropVideoView.stop();
                ShareUtils.getInstance().shareWithDuration(activity, false, "", Uri.parse(VideoItem.toFileUri(saveUrl)), videoDuration,
                        ShareUtils.TYPE_VIDEO);
            } else {
                VLog.i(TAG, "showShare saveUrl==null");
            }
        }

        if (v.getId() == R.id.crop_video_report_img) {
            reportVideo();
        }

        if (v.getId() == R.id.crop_video_delete_img) {
            deleteVideo();
        }
    }

    /**
     * Counts the saved length, in seconds, in 30-second buckets. 1–30 s and any value of 0 or
     * less, or over 300, count as DURING_1. Example: 95 s counts as DURING_4.
     */
    private void recordDurationStat(long downTimeLenth) {
        VLog.v(TAG, "staticVideoLength downTimeLenth = " + downTimeLenth);
        StatisticConstant.STATISTIC_COUNT_INFO info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_1;
        // Values of 0 or less, or above 300, enter this block but match none of the bucket ranges,
        // so they stay DURING_1.
        if (downTimeLenth <= 0 || downTimeLenth > 30) {
            if (downTimeLenth > 30 && downTimeLenth <= 60) {
                info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_2;
            } else if (downTimeLenth > 60 && downTimeLenth <= 90) {
                info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_3;
            } else if (downTimeLenth > 90 && downTimeLenth <= 120) {
                info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_4;
            } else if (downTimeLenth > 120 && downTimeLenth <= 150) {
                info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_5;
            } else if (downTimeLenth > 150 && downTimeLenth <= 180) {
                info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_6;
            } else if (downTimeLenth > 180 && downTimeLenth <= 210) {
                info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_7;
            } else if (downTimeLenth > 210 && downTimeLenth <= 240) {
                info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_8;
            } else if (downTimeLenth > 240 && downTimeLenth <= 270) {
                info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_9;
            } else if (downTimeLenth > 270 && downTimeLenth <= 300) {
                info = StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_10;
            }
        }
        AppServices.getInstance().countTracker.addCount(new StatisticCountInfo(info));
    }

    /**
     * Counted each time the downed state is laid out.
     */
    private void recordCutStat() {
        AppServices.getInstance().countTracker.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_CUT));
    }

    /**
     * Any queued tick is removed first, so only one PLAY loop runs.
     */
    public void requestPlayerTick() {
        messageHandler.removeMessages(MSG.PLAY);
        messageHandler.sendEmptyMessage(MSG.PLAY);
    }

    /**
     * Looks up the overlay views, wires the clicks to this class and registers with the crop video
     * view. It also sets up the saved-clip seek bar. If osdView is null, everything stays null.
     */
    private void initViews() {
        if (osdView == null) {
            VLog.i(TAG, "null == mOsdView,return");
            return;
        }

        // The sport view and SR toggle come from the overlay. The toggle switches the drawing on
        // and off through onClick.
        sportView = (SportHandlerView) osdView.findViewById(R.id.sport_view_lay);

        srToggleImg = (ImageView) osdView.findViewById(R.id.btn_sr_toggle);
        srToggleImg.setOnClickListener(this);

        osdView.findViewById(R.id.surface_parent_layout);
        osdView.findViewById(R.id.down_info_layout);

        startTimeText = (TextView) osdView.findViewById(R.id.corp_start_time_text);
        endTimeText = (TextView) osdView.findViewById(R.id.corp_end_time_text);
        playerSeekBar = (SeekBar) osdView.findViewById(R.id.player_timeseek_bar);

        downProgressBar = (ProgressBar) osdView.findViewById(R.id.crop_down_progressbar);
        downedTimeText = (TextView) osdView.findViewById(R.id.corp_downed_time_text);
        speedText = (TextView) osdView.findViewById(R.id.crop_down_speed_text);
        downInfoLayout = osdView.findViewById(R.id.crop_video_down_info_layout);
        downInfoText = osdView.findViewById(R.id.crop_video_down_info_text);
        ctrlLayout = osdView.findViewById(R.id.crop_video_ctrl_layout);
        downBtnLayout = (RelativeLayout) osdView.findViewById(R.id.crop_video_down_btn_layout);
        finishBtnLayout = (RelativeLayout) osdView.findViewById(R.id.crop_video_finish_btn_layout);
        cropVideoView = (CropVideoView) osdView.findViewById(R.id.corpvideoView);
        shareImg = (ImageView) osdView.findViewById(R.id.crop_video_share_img);
        reportImg = (ImageView) osdView.findViewById(R.id.crop_video_report_img);
        deleteImg = (ImageView) osdView.findViewById(R.id.crop_video_delete_img);
        reportLayout = osdView.findViewById(R.id.crop_video_report_layout);

        downStateImg = osdView.findViewById(R.id.down_state_img);
        startLabel = (TextView) osdView.findViewById(R.id.crop_video_down_text);
        endLabel = (TextView) osdView.findViewById(R.id.crop_video_finish_text);

        downBtnLayout.setOnClickListener(this);
        finishBtnLayout.setOnClickListener(this);
        shareImg.setOnClickListener(this);
        reportImg.setOnClickListener(this);
        deleteImg.setOnClickListener(this);
        // The crop video view gets this object so it can call back, for example through
        // onVideoRequested.
        cropVideoView.setCropVideoDownHanler(this);
        downBtnLayout.setEnabled(false);// 默认下载页面不能立即下载
        downProgressBar.setMax(100);

        initTimeLabels();
        // The report button is shown only in the simplified-Chinese partner edition, and only when
        // reporting is not hidden by configuration.
        if (!LocaleFeatures.isSimplifiedChinesePartnerEdition(null) || AppConfig.isReportHidden()) {
            reportLayout.setVisibility(View.GONE);
        }
        // Dragging stops the PLAY ticks. Releasing seeks to the chosen ms and pauses the clip if
        // it is playing, then resets the sport drawing and starts one tick to redraw.
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                VLog.v(TAG, "playerSeekBar onStopTrackingTouch");
                // The frame index goes back to 0, so the sport drawing does not treat the seek as
                // a jump to skip.
                seekTracking = false;
                lastSportIndex = 0;
                if (cropVideoView != null && cropVideoView.player != null) {
                    // The seek bar range is the clip length in ms, so its progress is used as a
                    // seek position directly.
                    cropVideoView.player.seekTo(seekBar.getProgress());
                    if (!cropVideoView.player.isPaused()) {
                        cropVideoView.player.pause();
                    }
                }
                if (sportController != null) {
                    sportController.resetProgress();
                }
                requestPlayerTick();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While tracking, onPlayerTick stops requeuing itself, so the bar is not moved
                // under the user's finger.
                seekTracking = true;
                lastSportIndex = 0;

                VLog.v(TAG, "playerSeekBar onStartTrackingTouch");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VLog.v(TAG, "playerSeekBar onProgressChanged");
            }
        });

    }

    /**
     * Asks for confirmation, then deletes the saved clip through the download manager. On success
     * it closes the activity while the device is switching, or hides the crop view otherwise.
     */
    private void deleteVideo() {
        if (saveUrl == null) {
            VLog.i(TAG, "saveUrl==null");
            return;
        }
        final String path = saveUrl.replace("file://", "");
        final InfoDialog dialog = DialogFactory.createMessageDialog(activity, activity.getString(R.string.delete_video_confirm));
        dialog.cancelable = true;
        dialog.setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed after the result, whether the delete succeeded or not.
                if (downloadManager.deleteVideoItemByPath(path)) {
                    ToastUtils.showShort(R.string.album_msg_all_file_deleted);
                    if (activity.deviceSwitching) {
                        activity.finish();
                    } else {
                        hideCropView();
                    }
                } else {
                    ToastUtils.showShort(R.string.comm_file_del_failed);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 上报视频
     */
    private void reportVideo() {
        // Thumb-stream clips get their own message and are never reported. The null check and
        // pending flag come next, then a login check before reporting.
        if (VideoItem.isThumbVideo(saveUrl)) {
            ToastUtils.showLong(R.string.report_select_video_is_smallstream);
            return;
        }
        if (saveUrl == null) {
            ToastUtils.showLong(R.string.play_live_file_null);
            VLog.i(TAG, "report saveUrl==null");
            return;
        }

        // reportPending blocks a second report while one is in progress.
        if (reportPending) {
            return;
        }

        ShareUtils.checkAndShare(activity, new LoginChecker.LoginCallback() {
            @Override
            public void onResult(boolean flg) {
                doReportVideo();
            }
        });
    }

    /**
     * 调节截取的图像的宽度和高度和屏幕最大的高度相适应
     */
    private void adjustLayout() {
        // Sizes the video view to videoWidth by videoHeight and hands it the device. The sport
        // view is made 8 dp smaller in each direction. The background gets a 3 dp margin on every
        // side. It runs once per instance.
        if (layoutAdjusted) {
            return;
        }
        RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams) (cropVideoView.getLayoutParams());
        pl.height = videoHeight;
        pl.width = videoWidth;
        cropVideoView.setLayoutParams(pl);
        cropVideoView.setcurrentDev(device);
        RelativeLayout.LayoutParams sportParams = (RelativeLayout.LayoutParams) (sportView.getLayoutParams());
        // The sport overlay sits inside the video area, 8 dp smaller in each direction.
        sportParams.height = videoHeight - ScreenUtils.dip2px(activity, 8.0F);
        sportParams.width = videoWidth - ScreenUtils.dip2px(activity, 8.0F);
        sportView.setLayoutParams(sportParams);
        VLog.v(TAG, "playVideo sufaceLayout width=" + pl.width + " height=" + pl.height);
        pl = (RelativeLayout.LayoutParams) (osdView.findViewById(R.id.video_bg).getLayoutParams());
        // Example: at 3 px per dp, a 1280 × 720 video gets a 1298 × 738 background.
        int margin = ScreenUtils.dip2px(activity, 3.0F);
        pl.height = videoHeight + 2 * margin;
        pl.width = videoWidth + 2 * margin;
        osdView.findViewById(R.id.video_bg).setLayoutParams(pl);
        layoutAdjusted = true;
    }

    // 上报功能未实现
    private void doReportVideo() {
    }


    /**
     * 开始下载
     */
    public void startDownload() {
        // The start is counted before any check, so rejected attempts are counted too.
        AppServices.getInstance().countTracker.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_START));

        // A second tap while downloading does nothing.
        if (isDownloading()) {
            VLog.v(TAG, "startDownload--isDownLoading");
            return;
        }
        VLog.v(TAG, "startDownload--");
        AppServices.getInstance().shareTracker.onEvent("cut");
        // 判断SD卡是否满足下载要求
        if (AppServices.getInstance().phoneManager.storageManager.isSpaceLow()) {
            ToastUtils.showShort(R.string.play_live_file_exit_down_storage_doorsill_hint);
            return;
        }
        // 获取下载视频的文件名，根据策略, 后缀会在内部设置 可能为MP4或者FLV
        final String url = buildDownUrl();
        // A null URL, from any failure in buildDownUrl, leaves the screen in playback.
        if (url != null) {
            // The proxy download starts from the idle callback once the device's own downloads
            // have stopped. The 100 ms wait comes first.
            downListener = new DeviceDownloadManager.DownloadStateListener() {
                @Override
                public void onImageIdle() {
                    VLog.v(TAG, "onImageDownLoadStop");
                }

                @Override
                public void onVideoIdle() {
                    VLog.v(TAG, "onVideoDownLoadStop");
                }

                @Override
                public void onDownloadIdle() {
                    VLog.v(TAG, "onDownLoadStopComplete");
                    // This runs on the listener's thread, so the short sleep does not block the UI
                    // thread.
                    VThreadUtil.sleep(100);
                    cropVideoView.playVideo(url, 0, downloadCallback);
                }
            };
            // Thumb caches are paused for the clip download. When no manager exists, the proxy
            // download is started below without waiting.
            final boolean rst = startDeviceDownload(downListener, true);
            state = CropState.downing;
            updateViewState();
            // downDurationSeconds was set by buildDownUrl, so it must run first. The download bar
            // label then shows the expected clip length.
            setDownProgressMax(downDurationSeconds * 1000);
            // With no manager there is no idle callback to wait for, so playback of the URL starts
            // at once.
            if (!rst) {
                VLog.v(TAG, "stopRst:" + rst);
                cropVideoView.playVideo(url, 0, downloadCallback);
            }
            lastSportIndex = 0;
            // Starts the 500 ms blink of the download state image.
            messageHandler.sendEmptyMessage(MSG.DOWNLOAD_PROGRESS);
            cropVideoView.waitProgress.setVisibility(View.GONE);
            // In mode 1, the SR view takes its creation time from the timestamp in the URL's file
            // name, and the controller is paused with the track hidden while the download runs.
            if (downMode == 1) {
                long time = SportFileUtils.parseTimestamp(SportFileUtils.normalizeFileName(url));
                sportView.setCreateTime(time);
                sportController.pause();
                sportController.setNeedShowTrack(false);
                if (compressIndex >= 0) {
                    VLog.v(TAG, "compressFileIndex:" + compressIndex);
                }
            }

        }
    }

    /**
     * 结束下载
     */
    public void finishDownload() {
        // Stops the running download at the length reached so far. Without a proxy, it goes
        // straight to the downed state. Otherwise the proxy finishes through onFinish, onStop or
        // onError.
        VLog.v(TAG, "playVideo downTimeLenth=" + downTimeLength * 1000);
        AppServices.getInstance().countTracker.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_END));
        // A stop already pending makes the call return at once.
        if (waitingStop) {
            // 状态异常
            VLog.v(TAG, "isWaitingStop");
            return;
        }

        // The wait dialog closes on its own after 60. onDownloadFinished, onStop or onError
        // dismiss it earlier.
        progressDialog = DialogUtils.createWaitDialog(activity, activity.getString(R.string.play_live_save_crop_video));
        progressDialog.setTimeout(60);
        waitingStop = true;
        // Without a proxy there is nothing to stop, so the state changes at once.
        if (cropVideoView.getProxy() == null) {
            state = CropState.downed;
            updateViewState();
            waitingStop = false;
        } else {
            // Length in milliseconds; the result arrives through
            // downloadCallback.onFinish.
            cropVideoView.stopDownFile(downTimeLength * 1000);
        }
        // The duration statistic and heartbeat stop run in both branches.
        recordDurationStat(downTimeLength);
        stopHeartbeat();
    }

    /**
     * Proxy download events for the clip URL. It sets the byte counts, starts the speed and SR
     * ticks, maps progress to track points, and ends in onDownloadFinished or hideCropView.
     */
    private ProxyDownloader.ProxyDownListener downloadCallback = new ProxyDownloader.ProxyDownListener() {
        @Override
        public void onFinish(final String temppath, final String fopath, boolean reuse) {
            VLog.v(TAG, "listener onFinish=" + temppath + " ," + fopath + " " + reuse);
            // A last tick first: a download done within a tick is shown, and saved by its length, whole
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadSpeedTick();
                    onDownloadFinished(temppath, fopath);
                }
            });
        }

        @Override
        public void onStart(String url, long maxlength) {
            VLog.v(TAG, "listener onStart=" + url + " fileMaxLenth=" + maxlength);
            // Total bytes for the progress ratio. Until this arrives, the ratio cannot be
            // computed.
            fileMaxLength = maxlength;
            if (!activity.isDestroy()) {
                // Starts the one-second speed tick and the SR frame loop. Nothing is started once
                // the activity is destroyed.
                messageHandler.sendEmptyMessage(MSG.DOWNLOAD_TIME_STAMP);
                messageHandler.sendEmptyMessage(MSG.UPDATE_SPORT_PROGRESS);
            }
        }

        @Override
        public void onProgress(String cacheUrl, long length) {
            // Stored in every mode, so the speed and progress ticks always see the latest count.
            downloadedBytes = length;
            // Mode 0: the byte ratio is turned into play ms, then a frame index. The index is
            // walked through fileList to a camera time, and the GPS point for that time is cached
            // for updateSportView.
            if (downMode == 0) {
                if (downloadedBytes > fileMaxLength) {
                    downloadedBytes = fileMaxLength;
                }
                // Example: 5 MB of 20 MB with 300 seconds gives 75000 ms, which is frame 75 at
                // 1000 ms per frame.
                long downTimes = (long) (((double) downloadedBytes / (double) fileMaxLength) * downDurationSeconds * 1000);
                long loop = 1000 / framesPerSecond;
                int index = (int) (downTimes / loop);
                // Only a new, higher frame does any work, so repeated byte reports at the same
                // frame are ignored.
                if (index <= lastProgressIndex) {
                    return;
                }
                // Once every file has been walked, later frames are not mapped.
                if (fileIndex >= fileList.size()) {
                    return;
                }
                lastProgressIndex = index;
                long time = 0;
                DevFileInfo file = fileList.get(fileIndex);
                // The first file starts at the cut offset and ends after its play seconds less the
                // skipped part.
                if (fileIndex == 0) {
                    time = offsetTime;
                    segmentEndTime = (long) ((file.endTime - file.startTime) / file.scale) - offsetTime / 1000;
                }
                // When the play seconds pass the current file's end, the next file becomes current
                // from its start, and its play seconds extend the end mark.
                if (downTimes / 1000 >= segmentEndTime) {
                    fileIndex = fileIndex + 1;
                    segmentStartIndex = index;
                    time = 0; // the next file is downloaded from its start
                    if (fileIndex < fileList.size()) {
                        file = fileList.get(fileIndex);
                        segmentEndTime += (long) ((file.endTime - file.startTime) / file.scale);
                    }
                }
                // The camera time is the file start in seconds × 1000, plus the offset, plus the
                // frames inside the file × ms per frame. Example: a start of 2000 s, offset 0 and
                // 12 frames at 1000 ms give 2012000.
                downloadTime = file.startTime * 1000 + time + (lastProgressIndex - segmentStartIndex) * loop;
                // Rounded down to whole frames, so the lookup time is a multiple of the ms per
                // frame.
                downloadTime = downloadTime / loop * loop;
                // The frame index is the key the heartbeat later uses to find this point.
                onDownTimeChange(downloadTime, lastProgressIndex);
                VLog.v(TAG, "onDownloadProgressChanged=" + downloadTime + " " + (lastProgressIndex - segmentStartIndex) + " " + fileIndex + " " + time + " " + file);
            } else {
                // Mode 1 only tracks when the download reaches compressed content, and only once
                // per clip.
                if (downMode != 1 || compressIndex < 0 || fileCompressed) {
                    return;
                }
                if (downloadedBytes > fileMaxLength) {
                    downloadedBytes = fileMaxLength;
                }
                // Same ratio as above, in play ms from the start of the clip.
                long downTimes = (long) (((double) downloadedBytes / (double) fileMaxLength) * downDurationSeconds * 1000);
                // compressIndex is in seconds. Example: 90 is crossed only after 93000 ms, so the
                // first three seconds past the mark do not count.
                if (downTimes - compressIndex * 1000 <= 3000) {
                    return;
                }
                // Once set, the clip is saved with the "f_shrink_" name, skips SR analysis and
                // gets no SR preview.
                fileCompressed = true;
                VLog.v(TAG, "downFileHasCompress true");
            }
        }

        @Override
        public void onStop(String cacheUrl) {
            VLog.v(TAG, "listener onCanceled=" + cacheUrl);
            // A cancelled download clears the pending stop and the dialog, then hides the crop
            // view on the app handler unless the activity is gone.
            waitingStop = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (!activity.isDestroy()) {
                AppServices.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCropView();
                    }
                });
            }
        }

        @Override
        public void onError(String cacheUrl) {
            VLog.v(TAG, "listener onDownError=" + cacheUrl);
            // Same cleanup as onStop, with an error toast first.
            waitingStop = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            ToastUtils.showLong(R.string.play_live_crop_down_video_error);
            if (!activity.isDestroy()) {
                AppServices.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCropView();
                    }
                });
            }
        }
    };

    /**
     * Teardown: the video view is destroyed, the heartbeat stopped and the device's downloads
     * restored. The dialog is closed, the sport controller released, and every queued message
     * cancelled last so no tick runs afterwards.
     */
    public void release() {
        cropVideoView.destroy();
        stopHeartbeat();
        refreshDownloadState();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (sportController != null) {
            sportController.release();
        }
        // Cancelling last also drops any message that the calls above may have queued.
        messageHandler.cancelAll();

    }

    /**
     * 重新进入到应用
     * 尝试播播放
     */
    public void resumeDownload() {
        // Only a return from the background recorded by onBackground replays the video.
        if (!inBackground) {
            return;
        }

        String playingUrl = cropVideoView.getPlayingUrl();

        // 如果当前是正在播放的视频地址、此时设置后台播放位置
        if (cropVideoView.isPlayClicked() && cropVideoView.player != null && !StringUtils.isEmpty(playingUrl)) {
            // If the user had started playing, the player is given the saved position with option
            // 2 for this URL before replay.
            cropVideoView.player.setOption(playingUrl, 2, bgPlayTime);
        }
        ProxyDownloader.ProxyDownListener listener = cropVideoView.getProxyDownListener();
        // The same URL is replayed from the saved ms with the view's current proxy listener, so a
        // clip download keeps reporting to the same listener.
        cropVideoView.playVideo(playingUrl, bgPlayTime, listener);


    }

}
