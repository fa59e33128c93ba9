/*
 * Plays the video that NetworkPlayerActivity supplies and lets the user save it to the package
 * directory of the first known device. initLayout and onPrepareShow check whether that saved copy
 * exists and show the download button only when it does not. A click on the button copies a cached
 * copy from videoCacheDir, or, with no cache, releases the player and downloads through a
 * DownloadDialog that replays the path when done. scheduleRefresh keeps the seek bar and time
 * texts in step with the player, and message 265 replays the path and moves the bar to its end.
 * When a SportHandlerMgr is attached, its analysis decides whether the review switch shows; the
 * switch toggles the manager's visibility, and the manager is released with the controller.
 */
package com.bririrex.app.ui.player;

import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.NetworkPlayerActivity;

import java.io.File;
import java.text.MessageFormat;

import app.callback.ResultCallback;
import app.core.AppServices;
import app.device.Device;
import dialog.DownloadDialog;
import app.media.VideoItem;
import app.device3.PhoneManager;
import app.player.AbsMediaPlayer;
import app.player.PlayerException;
import sport.SportHandHelper;
import sport.SportHandlerMgr;
import app.sport.SportFileUtils;
import app.status.StorageManager;
import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;

/**
 * 网络播放控制器
 */
public class NetworkMediaController extends MediaControllerBase {
    /**
     * Shows the length the player reports; scheduleRefresh fills it and message 265 copies it into
     * timeView.
     */
    private TextView        totalTimeText;
    /**
     * Shown or hidden by the analyseVideoData callback in attachDownloader, but bound in
     * initLayout, so initLayout must run before that callback fires.
     */
    private ImageView       reviewSwitchView;
    /**
     * Holds the last state returned by sportManager.toggleVisibility; the analyseVideoData
     * callback also hands it back.
     */
    public boolean          reviewEnabled = false;
    /**
     * Set through setFileInfo; it is used to derive the saved file name, and when non-null its GPX
     * data is copied on download.
     */
    private String          sportUrl;
    /**
     * Passed to analyseVideoData, so setFileInfo has to be called before attachDownloader for the
     * offset to take effect.
     */
    private long            startOffset;
    /**
     * Sticky flag: checkDownloaded sets it once the saved file is found, and nothing here clears
     * it, so later checks are skipped.
     */
    private boolean         downloaded = false;
    /**
     * The first device of the device manager at construction time, or null when there is none; it
     * selects the package directory for saved videos.
     */
    private Device      storageInfo;
    // 下载按钮布局
    private View            downloadTitleView;

    public NetworkMediaController(AbsActionbarActivity activity, AbsMediaPlayer player, View anchorView) {
        super(activity, player, anchorView);
        storageInfo = AppServices.getInstance().deviceManager.getDevices().isEmpty() ? null : (Device) AppServices.getInstance().deviceManager.getDevices().get(0);
    }
    
    /**
     * Reads the current path from the activity into mediaPath and plays it; the cast means the
     * controller must be hosted by a NetworkPlayerActivity.
     */
    private void fetchPlayUrl() {
        playUrl(mediaPath = ((NetworkPlayerActivity)activity).getVideoPath());
    }
    
    private void checkDownloaded() {
        // Only network paths are checked, and only until one check has succeeded.
        if (StringUtils.isNetworkUrl(mediaPath) && !downloaded) {
            String fileName = SportHandHelper.getNetWorkVideoPath(mediaPath, sportUrl);
            // The name is normalized when hardDecodeLevel differs from the default; onClick
            // derives the name the same way, and the two must stay in step or the button and the
            // copy would look at different files.
            if (PhoneManager.hardDecodeLevel != PhoneManager.defaultAbilityLevel) {
                fileName = SportFileUtils.normalizeSportFileName(fileName);
            }
            // This is the same target path that downloadVideo and onClick write to.
            String sdPath = StorageManager.getPackageDirFor(storageInfo, 1) + fileName;
            if ((new File(sdPath).exists())) {
                downloaded = true;
            }
        }
    }
    
    /**
     * Counts one community video download; it is called from the download dialog's completion
     * callback, not from the cache-copy path in onClick.
     */
    private void recordDownloadStat() {
        AppServices.getInstance().countTracker.recordCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.COMMUNITY_DOWNLOAD_VIDEO));
    }
    
    private void playUrl(String url) {
        VLog.v("NetworkMediaCtrller", "play another url.");
        // A playing player is released first so the new source opens on a stopped player.
        if(mpLib.isPlaying()){
            mpLib.release();
        }
        try {
            if (url.startsWith("file://")) {
                mpLib.getIntOption(url, getPlayerType(), false);
            }
            else {
                File localFile = new File(StorageManager.videoCacheDir + StringUtils.md5hash(url));
                if (localFile.exists()) {
                    mpLib.getIntOption(VideoItem.toFileUri(localFile.getAbsolutePath()), 2);
                } else {
                    mpLib.getIntOption(((NetworkPlayerActivity)activity).getLocalPath(), 1);
                }
            }
        } catch (PlayerException e) {
            // Open failures are only logged; the title below is still set.
            VLog.e("NetworkMediaCtrller", e);
        }
        setTitle(url);
    }
    
    /**
     * <p>Description: 销毁资源</p>
     */
    @Override
    public void release() {
        // Base resources are released first, then the sport manager from attachDownloader, if any.
        super.release();
        if (sportManager != null)
            sportManager.release();
    }
    
    @Override
    protected void handleCustomMessage(Message msg) {
        // Message 265 restarts the current path and leaves the seek bar full and the current time
        // equal to the total, so the controls show the end of the last run until the next refresh.
        if (msg.what == 265) {
            fetchPlayUrl();
            // seek条和时间文本
            seekBar.setProgress(seekBar.getMax());
            timeView.setText(totalTimeText.getText());
            if (sportManager != null) {
                sportManager.advanceSecond();
                sportManager.resetProgress();
            }
        }
    }

    /**
     * Stores the values that checkDownloaded, onClick and attachDownloader read; call it before
     * attachDownloader.
     */
    public void setFileInfo(String sportUrl, long startOffset) {
        this.sportUrl = sportUrl;
        this.startOffset = startOffset;
    }

    /**
     * Keeps the manager for release, toggling and GPX copy, and asks it to analyse fileUrl from
     * startOffset. The callback shows the review switch when it receives true and hides it
     * otherwise, then returns the current reviewEnabled.
     */
    public void attachDownloader(SportHandlerMgr sportManager, String fileUrl) {
        this.sportManager = sportManager;
        sportManager.analyseVideoData(fileUrl, null, startOffset, new VCallBack() {
            @Override
            public Object callBack(Object checkedObj) {
                reviewSwitchView.setVisibility((Boolean)checkedObj ? View.VISIBLE : View.GONE);
                return reviewEnabled;
            }
        });
    }
    
    /**
     * Stops playback, then downloads url into the package directory under fileName with a progress
     * dialog sized to the screen.
     */
    protected void downloadVideo(String url, final String fileName) {
        mpLib.release();
        String msg = activity.getString(R.string.down_capture_progress_ing);
        DisplayMetrics display = ScreenUtils.getDisplayMetrics(activity);
        DownloadDialog dlg = new DownloadDialog(activity, 100, msg);
        int screenWidth = display.widthPixels;
        int screenHeigth = display.heightPixels;
        int dlgW;
        int dlgH;
        // Portrait gets a wide, short dialog and landscape a half-width one: a 1080x1920 screen
        // gives 1010x480 (1080*0.936 truncated), and a 1920x1080 screen gives 960x432.
        if (screenWidth < screenHeigth) {
            dlgW = (int)(screenWidth * 0.936);
            dlgH = (int)(screenHeigth * 0.25);
        }
        else {
            dlgW = (int)(screenWidth * 0.5);
            dlgH = (int)(screenHeigth * 0.4);
        }
        dlg.setSize(dlgW, dlgH);
        // On completion the controller replays mediaPath, shows the success toast with the file
        // name and counts the download.
        dlg.callback = new DownloadDialog.FileCallback() {
            
            @Override
            public void onComplete(String filePath) {
                playUrl(mediaPath);
                ToastUtils.showLong(String.format(activity.getString(R.string.download_msg_down_success), fileName));
                recordDownloadStat();
            }
        };
        dlg.setMax(100);
        // If the activity is hidden or finishing, the method returns here with the player already
        // released and nothing downloaded.
        if (!activity.isActivityShow() || activity.isFinishing()) {
            return;
        }
        // This is the path checkDownloaded looks at, so the button hides once this file exists.
        String sdPath = StorageManager.getPackageDirFor(storageInfo, 1) + fileName;
        dlg.setThreadCount(1);
        dlg.download(url, sdPath, true, null);
    }
    
    @Override
    protected void scheduleRefresh(boolean broadcast) {
        // The base refresh always runs; while the user drags the bar, the bar and times are left
        // alone.
        super.scheduleRefresh(broadcast);
        if (seeking) {
            return;
        }
        // The players give the length from getCurrentPosition and the played time from
        // getDuration (LocalMediaController reads them alike).
        setTimeText(totalTimeText, mpLib.getCurrentPosition(), 1);
        // The bar's max follows the reported length so progress maps one-to-one to ms; setMax is
        // only called when the value changed.
        if (mpLib.getCurrentPosition() != seekBar.getMax()) {
            seekBar.setMax((int)mpLib.getCurrentPosition());
        }
        // The played time is clamped to the length: with a length of 60000 and 61000 played, both
        // the text and the bar show 60000.
        long t = mpLib.getDuration();
        if (t > mpLib.getCurrentPosition()) {
            t = mpLib.getCurrentPosition();
        }
        setTimeText(timeView, t, 1);
        seekBar.setProgress((int)t);
    }
    
    @Override
    public void toggleAutoGravity(boolean isManual) {
        // isManual is not read. If dismissWithCallback returns true, the activity finishes at once
        // with result 102; otherwise the callback dismisses and finishes with the same result, but
        // only when it receives true.
        if (dismissWithCallback(true, new ResultCallback() {
            @Override
            public Object callBack(Object targetObj) {
                if ((Boolean)targetObj) {
                    dismiss(true);
                    activity.setResult(102);
                    activity.finish();
                }
                return null;
            }
        })) {
            activity.setResult(102);
            activity.finish();
        }
    }
    
    @Override
    public void onPrepareShow() {
        // The path is read again on each show, so the button reflects the activity's current
        // video.
        mediaPath = ((NetworkPlayerActivity)activity).getVideoPath();
        checkDownloaded();
        // The download button shows only for a network path whose saved copy was not found.
        downloadTitleView.setVisibility(StringUtils.isNetworkUrl(mediaPath) && !downloaded ? View.VISIBLE : View.GONE);
        super.onPrepareShow();
    }
    
    @Override
    public void initLayout() {
        // Binds this controller's views and routes the download, review and full-screen clicks to
        // onClick; timeView and fullScreenButton are inherited fields filled here.
        timeView = (TextView) view.findViewById(R.id.time_current);
        totalTimeText = (TextView) view.findViewById(R.id.time_total);
        reviewSwitchView = (ImageView) view.findViewById(R.id.sport_data_switch);
        downloadTitleView = view.findViewById(R.id.title_download);
        downloadTitleView.setOnClickListener(this);
        reviewSwitchView.setOnClickListener(this);
        // 全屏按钮
        fullScreenButton = (ImageView) view.findViewById(R.id.full_srceen_adater_img);
        fullScreenButton.setOnClickListener(this);
        // Runs the first saved-file check with whatever mediaPath holds at this point;
        // onPrepareShow repeats it with the activity's path.
        checkDownloaded();
    }
    
    @Override  
    public void onClick(View v) {
        // The base handler runs first for every click.
        super.onClick(v);
        if (v.getId() == R.id.title_download) {
            // The cache file is keyed by the MD5 of mediaPath, the same key playUrl reads.
            File capture = new File(StorageManager.videoCacheDir + StringUtils.md5hash(mediaPath));
            String fileName = SportHandHelper.getNetWorkVideoPath(mediaPath, sportUrl);
            if (PhoneManager.hardDecodeLevel != PhoneManager.defaultAbilityLevel) {
                fileName = SportFileUtils.normalizeSportFileName(fileName);
            }
            String sdPath = StorageManager.getPackageDirFor(storageInfo, 1) + fileName;
            // If the flag is set or a file sits at the target, the video is already saved and only
            // a toast is shown.
            if (downloaded || (new File(sdPath).exists())) {
                ToastUtils.showLong(activity.getString(R.string.download_msg_video_lock_already_down));
                return;
            }
            // sportManager must already be attached whenever sportUrl is set; the GPX data is
            // copied before the video.
            if (sportUrl != null) {
                sportManager.copyGpxFile(sportUrl, mediaPath);
            }
            // A cached copy is copied locally and registered with mediaScanManager. The flag is
            // not set here; the next onPrepareShow finds the file.
            if (capture.exists()) {
                String msg;
                if (FileUtils.copyFile(capture.getAbsolutePath(), sdPath)) {
                    AppServices.getInstance().mediaScanManager.saveMediaFile(new File(sdPath), true, null);
                    msg = String.format(activity.getString(R.string.download_msg_down_success), fileName);
                } else {
                    // This text is filled by MessageFormat, so it takes {0}-style placeholders,
                    // unlike the String.format success text.
                    msg = MessageFormat.format(activity.getString(R.string.down_remote_file_failed), fileName);
                }
                ToastUtils.showLong(msg);
            } else {
                // With no cache, the file is fetched over the network, which stops playback.
                downloadVideo(mediaPath, fileName);
            }
        } else if (v.getId() == R.id.sport_data_switch) {
            // With no attached manager the switch does nothing; otherwise the icon follows the
            // state that toggleVisibility returns.
            if (sportManager != null) {
                reviewEnabled = sportManager.toggleVisibility();
                int resid = reviewEnabled ? R.drawable.btn_player_sr_review_open : R.drawable.btn_player_sr_review_close;
                reviewSwitchView.setImageResource(resid);
            }
        }
    }
}
