/*
 * Drives a player control overlay that moves one device stream between live view and timed
 * playback by dragging a time seek bar. playMode holds the state: -1 before it is known, 1 for
 * live and 2 for playback. Seek bar callbacks, seekTo, switchToLive and setPlayMode all lead to
 * switchPlayback, which asks the PlaySwitcherProxy built in setCurrentItem for the live file or a
 * playback point, then refreshes the title, the playback bar and the download state.
 * setCurrentItem must run before initLayout, which reads mediaItem, and release removes the
 * listeners both register. Service events and UI handler message codes drive the popups, capture
 * downloads and periodic refreshes, while an optional timer samples received bytes for a speed
 * label.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.vod.service.RemotePlayCall;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity2New;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.TimeSeekbar;

import app.callback.ResultCallback;
import app.command.CommandResult;
import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device.DeviceParams;
import dialog.DownloadDialog;
import app.download2.DeviceDownloadManager;
import app.device3.DataListener;
import app.livevideo.EventListener;
import app.livevideo.LiveVideoService;
import app.livevideo.ThumbCache;
import app.device2.DeviceManager2;
import media.MediaFileList;
import gps.IntHolder;
import app.device4.VNetworkInfo;
import app.playback.PlaybackFileInfo;
import app.player.AbsMediaPlayer;
import app.player.PlayerException;
import app.welneria.ScreenUtils;
import app.status.StorageManager;
import app.track.TrackService;

import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

/**
 * 支持控制进度条拖动方式切换回放直播
 * 2、提供回放访问接口
 *
 */
public abstract class LiveMediaController extends MediaControllerBase {
    //回放或直播
    public int playMode = -1;
    /**
     * Player position in milliseconds at which onPositionChanged last moved the seek bar. A value
     * of 0 means there is no baseline yet, and seekToTime clears it so the next tick starts
     * counting again.
     */
    private long lastSeekTime = 0;
    /**
     * Seek bar progress of the last successful switch, or Integer.MAX_VALUE after a switch to
     * live. seekTo reuses it, so after a live switch this value sends seekTo down the live branch
     * of switchPlayback.
     */
    protected int seekProgress = 0;
    /**
     * Together with lastRxTime, this is the previous sample of the device-wide received byte count
     * and its wall-clock time. Both are 0 when there is no sample yet, and onVisibilityChanged
     * resets them when it cancels the timer.
     */
    private long lastRxBytes = 0;
    private long lastRxTime = 0;
    /**
     * Written by the timer task started in onPrepareShow and read in updatePlayState, which copies
     * it into rxText.
     */
    private String rxSpeedText = "0KB/S";
    private TextView rxText;
    public Device mediaItem;
    protected DeviceParams mediaInfo;
    protected ThumbCache thumbCache;
    protected ImageView devResButton;
    /**
     * Exists only while the controller is shown with speed display on. It is cancelled either by
     * onVisibilityChanged or by its own task once isShowing() turns false.
     */
    private VTimer rxTimer;
    protected PopupWindow captureThumbPopup;
    protected RelativeLayout timeCurrentLayout;
    protected RelativeLayout titleBar;
    public long pendingSeek = 0;
    /**
     * True until the first onShown, which delays the seek bar popup instead of showing it at once.
     */
    private boolean firstResume = true;
    private PopupWindow locationInfoPopup;
    private PopupWindow locationImgPopup;
    private View infoView;
    private View imgView;
    /**
     * Edge offset from ScreenUtils for the current orientation, set in onMediaInfo. It keeps the
     * landscape popups clear of the screen edge and lifts the portrait image popup.
     */
    private int horizontalMargin;
    protected ImageView micButton;
    private ImageView settingButton;
    protected LinearLayout playbackControlBar;
    protected  RelativeLayout overlayLayout;

    protected View controlBarLeft;
    /**
     * Handles live video service events by type. Type 1 carries a PlaybackFileInfo whose start
     * time the seek bar jumps to. Types 0, 3 and 2 are forwarded with their object to the UI
     * handler as message codes 15, 16 and 17, so their handling runs on the handler's thread.
     * Other types are ignored.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(int eventType, Object obj) {
            VLog.v("LiveMediaCtrller", "eventType:"+eventType+",obj:"+obj);
            if (eventType == 1) {
                PlaybackFileInfo playbackFile = (PlaybackFileInfo)obj;
                // seekToTime only moves the bar and clears the position baseline; it does not call
                // switchPlayback.
                seekToTime(playbackFile.startTime);
            }else if (eventType == 0){
                Message message = Message.obtain();
                message.what = 15;
                message.obj = obj;
                uiHandler.sendMessage(message);
            }else if (eventType == 3) {
                Message message = Message.obtain();
                message.what = 16;
                message.obj = obj;
                uiHandler.sendMessage(message);
            }else if (eventType == 2) {
                Message message = Message.obtain();
                message.what = 17;
                message.obj = obj;
                uiHandler.sendMessage(message);
            }
        }
    };
    /**
     * Only the online/offline change is acted on: a change reported as online stops the player.
     * The listener is registered in initLayout and removed in release.
     */
    private DataListener stateListener =  new DataListener() {
        @Override
        public void onEntryUpdate(Device dev) {

        }

        @Override
        public void onTaskUpdate(VNetworkInfo task) {

        }

        @Override
        public void onStateChanged(boolean online) {
            if (online){
                stopPlayer();
            }
        }
    };
    /**
     * Created per device in setCurrentItem around the current mpLib. switchPlayback asks it for
     * the live file or a playback point, and unregisterEventHandler resets it.
     */
    protected PlaySwitcherProxy playbackSource;
    protected LiveVideoService liveSwitcher;
    protected DeviceManager2 liveDataManager;
    /**
     * 横屏幕还是竖屏
     */
    protected boolean landscape;
    /**
     * Takes the live video service and the device manager from the app-wide AppServices instance.
     */
    public LiveMediaController(AbsActionbarActivity activity, AbsMediaPlayer player, View parent) {
        super(activity, player, parent);
        liveSwitcher = AppServices.getInstance().liveVideoService;
        liveDataManager = AppServices.getInstance().deviceManager;
    }

    /**
     * The playback control bar is visible only when the top device passes both model checks and
     * playMode is 2; in every other case it is hidden. The overlay layout is touched only on the
     * visible path, where it follows AppConfig; otherwise it keeps its current visibility.
     */
    private void updateControlBarVisibility() {
        if (mediaItem.getTopDev().isGroupTwoModel() && mediaItem.getTopDev().isSmallStreamSupported()){
            if (playMode == 2) {
                playbackControlBar.setVisibility(View.VISIBLE);
                if (overlayLayout != null) {
                    overlayLayout.setVisibility(AppConfig.isOverlayEnabled() ? View.VISIBLE : View.GONE);
                }
            } else {
                playbackControlBar.setVisibility(View.GONE);
            }
        }else {
            playbackControlBar.setVisibility(View.GONE);
        }
    }


    private void loadDeviceResource() {
        // The background step loads the file list for the item itself when its top device is
        // unknown, otherwise for the top device, the same choice onPlayerClick makes. The post
        // step stores the list as devResButton's tag, which is where onClick looks for it.
        VTask<Object, MediaFileList> vtask = new VTask<Object, MediaFileList>(){
            @Override
            protected MediaFileList doBackground(Object param) {
                return MediaFileList.load(mediaItem.
                        getTopDev().isUnknownDevice()?mediaItem:mediaItem.getTopDev());
            }

            @Override
            protected void doPost(MediaFileList result) {
                devResButton.setTag(result);
            }
        };
    }
	
	private void startCapture(CommandResult result) {
        // Entry point for message 8194; handleCustomMessage calls it only while the activity is
        // shown and not finishing.
        captureThumb(result);
    }

    /**
     * 主动释放资源，让资源优先被使用
     *
     * @param silent
     *            为 true 时同时停止缩略图缓存
     */
    private boolean releaseDownloadResources(DeviceDownloadManager.DownloadStateListener listener, boolean silent) {
        // Returns true only when the item has a root device, playMode is 2, the model name is one
        // of the two listed, and a download manager exists for the top device; otherwise it
        // returns false. The side effects below happen only on that model path, starting with
        // enabling super download for the root device in a background runnable.
        if (mediaItem == null || mediaItem.getRootDevice() == null) {
            return false;
        }

        //miniOne回放时可以避免图片下载
        if (playMode == 2 && ("DDPai miniONE".equals(DeviceSupport.getModelName(mediaItem)) || "DDPai mix3".equals(DeviceSupport.getModelName(mediaItem)))) {
            VLog.v("LiveMediaCtrller", "device is miniOne and now playback, stop other resource download without thumb");
            new VRunnable("setSuperDownloadEnable") {
                        @Override
                        public void vrun() {
                            AppServices.getInstance().deviceManager.setSuperDownload(mediaItem.getRootDevice(), true);
                        }
                    }  .start();

            // With silent set, pending thumbnail downloads are cancelled for the root device. For
            // a relay device they are also cancelled for the item itself when its top device is
            // unknown, or for its first child otherwise.
            if (silent) {
                ThumbCache thumb = AppServices.getInstance().liveVideoService.getThumbCache(mediaItem.getRootDevice());
                if (thumb != null) {
                    thumb.cancelDownload();
                }
                if (mediaItem.isRelayDevice()) {
                    if (mediaItem.getTopDev().isUnknownDevice()){
                        thumb = AppServices.getInstance().liveVideoService.getThumbCache(mediaItem);
                    }else {
                        thumb = AppServices.getInstance().liveVideoService.getThumbCache(mediaItem.getFirstChild());
                    }
                    if (thumb != null) {
                        thumb.cancelDownload();
                    }
                }
            }
            //只使用一个下载管理器，其它不应该被使用
            if (!mediaItem.hasRelation()) {
                AppServices.getInstance().mediaScanManager.downloadManager.stopDeviceDownload(null);
            }
            // The top device's manager gets the caller's listener. For a relay device, the manager
            // of the item or its first child then has its listener cleared, so the listener passed
            // in is kept only on the top device's manager.
            DeviceDownloadManager dm = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(mediaItem.getTopDev());
            if (dm != null) {
                dm.setListener(listener);
                if (mediaItem.isRelayDevice()) {
                    if (mediaItem.getTopDev().isUnknownDevice()){
                        dm = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(mediaItem);
                    }else {
                        dm = AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(mediaItem.getFirstChild());
                    }

                    if (dm != null) {
                        dm.setListener(null);
                    }
                }
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * 设置播放码流类型
     * @param streamType 码流类型
     */
    private void switchPlayerMode(int streamType){
        // Maps stream type 0 to player mode type 1 and any other stream type to 2; for example,
        // streamType 1 gives mode type 2. The player is then asked to refresh so the new mode
        // takes effect.
        int modelType = 2;
        if (streamType == 0) {
            modelType = 1;
        }
        mpLib.setModeType(modelType);
        mpLib.requestRefresh();
    }

    public void dismissPopups() {
        // Either popup may be null before the first showSeekbarPopup, or may already be hidden;
        // both cases are skipped.
        if (locationInfoPopup != null && locationInfoPopup.isShowing()) {
            locationInfoPopup.dismiss();
        }
        if (locationImgPopup != null && locationImgPopup.isShowing()) {
            locationImgPopup.dismiss();
        }
    }

    public void scheduleInfoUpdate() {
        // Removing the pending message first collapses repeated calls into a single popup update
        // 500 ms after the last call.
        uiHandler.removeMessages(69633);
        uiHandler.sendEmptyMessageDelayed(69633, 500);
    }

    public void resetProgressToLive() {
        // Acts only in live mode with crop enabled. The crop bar moves to its maximum for the
        // current orientation and the main bar moves to its end, the position the class treats as
        // live.
        if (playMode == 1 && cropEnabled) {
            cropSeekBar.setProgressMax(landscape);
            seekBar.setProgress(seekBar.getMax());
        }
    }

    protected void showSeekbarPopup() {
        // Places two popups over the seek bar thumb: an image popup, and an info popup rectHeight
        // above it whose text depends on playMode. Coordinates come from the screen's long side
        // (max) and short side (min). In landscape the two are swapped, so min becomes the bar's
        // horizontal extent.
        if (AppConfig.disableSeekbarPopup){
            return;
        }
        // Both views are inflated once and reused for every later popup.
        if (infoView == null) {
            infoView = View.inflate(activity, R.layout.video_seekbar_popuview_info_right_layout, null);
            imgView = View.inflate(activity, R.layout.video_seekbar_popuview_img, null);
        }

        // Old popups are dismissed before the visibility check, so a hidden controller is left
        // with none showing.
        dismissPopups();
        if (!isShowing()) {
            return;
        }
        final int[] locationInfo = new int[2];
        final int[] locationImg = new int[2];

        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(activity);
        int rectHeight = (int) activity.getResources().
                getDimension(R.dimen.player_live_seekbar_popupview_info_height);
        int seekbarHeight = (int) activity.getResources().
                getDimension(R.dimen.player_live_seekbar_height);
        int vGpsHeight = (int) activity.getResources().
                getDimension(R.dimen.player_live_vertical_gps_layout_height);
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        int min = Math.min(dm.widthPixels, dm.heightPixels);


        if (landscape) {
            // 横屏时交换宽高
            int total = max + min;
            min = total - min;
            max = total - min;
        }

        // The horizontal thumb position is the progress share of min. For example, progress 50 of
        // 100 with min 1920 gives 960, so a 200 px wide image popup starts at 860 and is centred
        // on the thumb.
        int seekbarOffset =
                (int) (((float) seekBar.getProgress() / seekBar.getMax()) * (min));
        // Vertical position: in landscape the image popup sits seekbarHeight plus its own height
        // above the bottom edge. In portrait it sits below the middle of the long side, less the
        // vertical GPS layout and the seek bar height.
        int xDistance = max - seekbarHeight - imgView.getMeasuredHeight();
        if (!landscape) {
            xDistance = (max / 2) - vGpsHeight - seekbarHeight;
        }
        locationImg[0] = seekbarOffset - imgView.getMeasuredWidth() / 2;
        locationInfo[0] = seekbarOffset - infoView.getMeasuredWidth() / 2;
        // In playback the span shrinks by seekbarHeight and the popups shift right by the same
        // amount. For example, progress 50 of 100, min 1920 and seekbarHeight 40 give an offset of
        // 940, so the 200 px image popup starts at 840 + 40 = 880.
        if (playMode == 2) {
            seekbarOffset = (int) (((float) seekBar.getProgress() / seekBar.getMax()) *
                    (min - seekbarHeight));
            locationImg[0] =
                    seekbarOffset - imgView.getMeasuredWidth() / 2 + seekbarHeight;
            locationInfo[0] =
                    seekbarOffset - infoView.getMeasuredWidth() / 2 + seekbarHeight;
        }
        // Popups too near the left edge snap to 0. The image popup uses its full width as the
        // threshold, while the info popup uses half its width.
        if (locationImg[0] < imgView.getMeasuredWidth()) {
            locationImg[0] = 0;
        }
        if (locationInfo[0] < infoView.getMeasuredWidth() / 2) {
            locationInfo[0] = 0;
        }
        // Right-edge clamp: in landscape the popups keep horizontalMargin plus 10 px away from the
        // edge; in portrait they align with the edge.
        if (landscape) {
            if (locationImg[0] + imgView.getMeasuredWidth() > min - horizontalMargin) {
                locationImg[0] = min - imgView.getMeasuredWidth() - horizontalMargin - 10;
            }
            if (locationInfo[0] + infoView.getMeasuredWidth() > min - horizontalMargin) {
                locationInfo[0] = min - infoView.getMeasuredWidth() - horizontalMargin - 10;
            }
        } else {
            if (locationImg[0] + imgView.getMeasuredWidth() > min) {
                locationImg[0] = min - imgView.getMeasuredWidth();
            }
            if (locationInfo[0] + infoView.getMeasuredWidth() > min) {
                locationInfo[0] = min - infoView.getMeasuredWidth();
            }
        }

        locationImg[1] = xDistance;
        if (!landscape) {
            locationImg[1] = xDistance - horizontalMargin / 2;
        }
        // The info popup is placed rectHeight higher than the image popup.
        locationInfo[1] = (locationImg[1] - rectHeight);
        VLog.v("LiveMediaCtrller", "locationImg=" + rectHeight + " " + locationInfo[0] + " " + locationInfo[1]);
        TextView infoTextView = (TextView) infoView.findViewById(R.id.text_info);
        // A failure to show either popup is only logged, and the hint text is still set
        // afterwards.
        try {
            locationImgPopup = new PopupHelper().showPopup(activity, seekBar, imgView, locationImg);
            locationInfoPopup = new PopupHelper().showPopup(activity, seekBar, infoView, locationInfo);
        } catch (Exception e) {
           VLog.e("LiveMediaCtrller", e);
        }


        infoTextView.setText(playMode == 2 ? R.string.play_live_seekbar_live_play_hint : R.string.play_live_seekbar_back_play_hint);
    }

    public void stopPlayer() {
        // The player is released only when it is playing or paused, and its state is then forced
        // to PLAYER_STOP. In any other state this call does nothing.
        if (null != mpLib && (mpLib.isPlaying() || mpLib.isPaused())) {
            mpLib.release();
            mpLib.setState(AbsMediaPlayer.PlayerState.PLAYER_STOP);
        }
    }

    /**
     * 直播切回时间轴的当前点
     */
    public boolean switchToLive() {
        // Progress equal to seekBar.getMax() takes the live branch of switchPlayback. In live or
        // unknown mode nothing happens and false is returned.
        if (playMode == 2) {
            switchPlayback(seekBar.getMax(), -1);
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
        stopPlayer();
        // The service listener is removed only when an item is set. This matches setCurrentItem,
        // which registers under the same hashCode key only for a non-null item.
        if (mediaItem != null) {
            AppServices.getInstance().liveVideoService.removeListener(hashCode());
        }
        AppServices.getInstance().phoneManager.statManager.removeListener(stateListener);

    }

    protected void seekAndSchedule(int seekProgress, long seekTime, boolean remote) {
        // Message 3 is the one scheduleRefresh re-posts; removing it and sending it again runs it
        // immediately and drops any delayed copy.
        uiHandler.removeMessages(3);
        uiHandler.sendEmptyMessage(3);
        if (isShowing()) {
            // The switch happens only while the controller is shown and remote is true; messages 3
            // and 1 are restarted in every case.
            if (remote) {
                switchPlayback(seekProgress, seekTime);
            }
        }
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    public void seekToTime(long second){
        // Converts seconds to a progress value via the time seek bar, bounded to its range, and
        // moves the bar without switching playback. Clearing lastSeekTime makes onPositionChanged
        // take a new baseline.
        int progress = ((TimeSeekbar)seekBar).getProgressForTimeBounded(second);
        lastSeekTime = 0;
        seekBar.setProgress(progress);
    }

    @Override
    protected  void handleCustomMessage(Message msg) {
        // Handles the codes this controller adds: 69633 shows the seek bar popup, 8194 starts a
        // capture download only while the activity is shown and not finishing, and 69634 reveals
        // the crop bar. Other codes are ignored here.
        switch (msg.what) {
            case 69633:
                showSeekbarPopup();
                break;
			
			case 8194:
                if (!activity.isActivityShow() || activity.isFinishing()) {
                    break;
                }
                startCapture((CommandResult)msg.obj);
                break;
            case 69634:
                cropSeekBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPlayerClick(View view, ResultCallback callback){
        super.onPlayerClick(view, callback);
        if (view.getId() == R.id.menu_dev_res) {
            // The file list is loaded on the calling thread and stored as the button's tag.
            // performClick then routes it to onClick, which opens the album.
            MediaFileList fileList = MediaFileList.load(mediaItem.
                    getTopDev().isUnknownDevice()?mediaItem:mediaItem.getTopDev());
            devResButton.setTag(fileList);
            devResButton.performClick();
        } else if (view.getId() == R.id.media_switch_btn) {
            mediaItem.getTopDev().resolveTopDevice();
        }
    }

    /**
     * seekBar刚开始拉动的时候调用
     */
    public void onSeekStart(SeekBar seekBar) {
        // Starting a drag sets seeking, which pauses onPositionChanged and the scheduleRefresh
        // updates. It also cancels any pending messages 3 and 2.
        int progressBarTime = this.seekBar.getProgress();

        seeking = true;
        refreshCount = 0;
        uiHandler.removeMessages(3);
        uiHandler.removeMessages(2);
        Message msg = uiHandler.obtainMessage();
        msg.what = 2;
        // Message 2 carries the time in seconds in arg1. A progress that maps to time 0 falls back
        // to the current epoch second. arg2 is 1 here, just as it is in onProgressChanged.
        int time = (int) ((TimeSeekbar)this.seekBar).getTimeForProgress(progressBarTime);
        if (time == 0) {
            msg.arg1 = (int) (System.currentTimeMillis() / 1000);
        } else {
            msg.arg1 = time;
        }

        msg.arg2 = 1;
        uiHandler.sendMessage(msg);
        dismissPopups();
    }

    @Override
    protected void setTimeText(TextView view, long time, int totalTime) {
        VLog.v("LiveMediaCtrller", "updateTextViewWithTimeFormat totalSecond :" + time);
        // Time 0 is treated as no value and leaves the label unchanged.
        if(time == 0){
            return;
        }
        timeCurrentLayout.setVisibility(View.VISIBLE);

        // Integer.MAX_VALUE, set by the live switch, or a value equal to the bar's maximum shows
        // the live label and pins the bar to its end. Other values are seconds, passed to
        // formatFull as milliseconds of their absolute value; for example, 90 becomes 90000.
        if(time == Integer.MAX_VALUE || time == seekBar.getMax()){
            view.setText(activity.getResources().getString(R.string.play_mode_live));
            seekBar.setProgress(seekBar.getMax());
        }else{
            view.setText(TimeUtils.formatFull(Math.abs(time) * 1000, false));
        }
    }

    protected abstract void setCallback(Device device);

    @Override
    public void playUrl(String playUrl, int streamType) {
        // Without a player, the URL is not even stored. On a PlayerException the player is
        // prepared and the same mode switch and open are retried once. A second failure is only
        // logged, and trackIndex keeps its old value.
        if (mpLib == null) {
            return;
        }
        mediaPath = playUrl;

        try {
            switchPlayerMode(streamType);
            mpLib.getIntOption(playUrl, streamType);
            trackIndex = streamType;
        } catch (PlayerException iae) {
            VLog.e("LiveMediaCtrller", iae);
            try {
                mpLib.prepare();

                switchPlayerMode(streamType);
                mpLib.getIntOption(playUrl, streamType);
                trackIndex = streamType;
            } catch (PlayerException ex) {
                VLog.e("LiveMediaCtrller", ex);
            }
        }
    }

    @Override
    public void onMediaInfo(IntHolder size, boolean landscape) {
        // The orientation and edge margin saved here feed showSeekbarPopup, resetProgressToLive
        // and show. Until this runs, landscape stays false, so those methods use portrait values.
        super.onMediaInfo(size, landscape);
        horizontalMargin = ScreenUtils.getEdgeOffset((Context) activity, landscape);
        this.landscape = landscape;
    }

    public void setPlayMode(EventListener.PlaybackMode mode, boolean needSwitch) {
        // The bar moves only on a real mode change: into live it goes to the end, and into
        // playback it goes to the position for mode.playbackTime. Repeated calls in the same mode
        // keep the current position. Other enum values leave playMode unchanged but still refresh
        // the title and controls.
        switch (mode) {
            case live:
                if (playMode != 1) {
                    seekBar.setProgress(seekBar.getMax());
                }
                playMode = 1;
                break;
            case playback:
                if (playMode != 2) {
                    //设置回放的播放进度
                    seekBar.setProgress(((TimeSeekbar)seekBar).getProgressForTimeBounded(mode.playbackTime));
                }
                playMode = 2;
                break;
            default:
                break;
        }
        setTitle("");
        updateControlBarVisibility();
        // Only a live request with needSwitch calls switchPlayback. It passes Integer.MAX_VALUE,
        // which is always at least the bar maximum, so the live branch is taken.
        if (needSwitch && playMode == 1) {
            switchPlayback(Integer.MAX_VALUE, -1);
        }
        updateControls();
    }

    protected void openAlbumThumb(MediaFileList mflist) {
        String title = mflist.title;
        Intent intent = new Intent();
        intent.putExtra("file_list_key", mflist.fileList);
        intent.putExtra("title_key", title);
        // The target screen depends on AppConfig.isNewStyle(); the new-style screen also receives
        // the is_from_camerasfragment extra set to true.
        if(AppConfig.isNewStyle()){
            intent.putExtra("is_from_camerasfragment",true);
            intent.setClass(activity, AlbumThumbActivity2New.class);
        }else {
            intent.setClass(activity, AlbumThumbActivity.class);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void updatePlayState(AbsMediaPlayer.PlayerState state) {
        // rxSpeedText is read on every state update, so the label shows the most recent sample the
        // timer task has finished.
        super.updatePlayState(state);
        //更新接收速度
        rxText.setText(rxSpeedText);
    }

    /**
     * 播放直播or回放
     *
     * @param seekProgress
     */
    public void switchPlayback(final int seekProgress, final long targetSecond) {
        // Built as a VTask in three steps. doPre disables the bar and reads its maximum and the
        // time for seekProgress. doBackground chooses live when seekProgress reaches that maximum;
        // otherwise it picks a playback point at targetSecond, or at the bar's time when
        // targetSecond is -1. doPost re-enables the bar and publishes the outcome.
        VLog.v("LiveMediaCtrller", "play back or live switch.");
        new VTask<Object, Boolean>() {
            int maxProgress;
            long timeForProgress;
            @Override
            protected void doPre() {
                seekBar.setEnabled(false);
                maxProgress = seekBar.getMax();
                timeForProgress = ((TimeSeekbar)seekBar).getTimeForProgress(seekProgress);
            }

            @Override
            protected Boolean doBackground(Object param) {
                boolean result = true;
                if (seekProgress >= maxProgress) {
                    // The live switch reopens the current mediaPath.
                    result = playbackSource.switchFile(mediaPath);
                    if(result){
                        // Integer.MAX_VALUE in seekProgress marks live. playMode changes only
                        // when the switch succeeds.
                        LiveMediaController.this.seekProgress = Integer.MAX_VALUE;
                        setPlayTime(Integer.MAX_VALUE, 0);
                        playMode = 1;
                    }
                } else {
                    // For example, seekProgress 40 with targetSecond -1 uses the time the bar maps
                    // 40 to, while targetSecond 3600 uses 3600 whatever the progress is.
                    long second = -1;
                    if (-1 == targetSecond) {
                        second = timeForProgress;
                    } else {
                        second = targetSecond;
                    }
                    // popups are windows: they are dismissed on the UI thread
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissPopups();
                        }
                    });
                    VLog.v("LiveMediaCtrller", "switch playback ----seekProgress----:" + seekProgress + ",switch to data:" + second);
                    // The proxy receives the current playMode together with the target second. On
                    // success, the play time takes the point's offset and playMode becomes 2.
                    PlaySwitcherProxy.PlaybackPoint playbackPoint = playbackSource.seekPlayback(playMode, second);
                    result = playbackPoint != null;
                    if (result) {
                        //直播回放切换成功
                        LiveMediaController.this.seekProgress = seekProgress;
                        setPlayTime(second,playbackPoint.offset);
                        playMode = 2;
                    }
                }
                return Boolean.TRUE;
            }

            @Override
            protected void doPost(Boolean result) {
                // On a true result the title is refreshed and the service dispatches message
                // 851970 with the mode now in effect. Whatever the result, seeking is cleared and
                // the controls, bar visibility and download state are refreshed.
                seekBar.setEnabled(true);
                if (!result) {
                    VLog.e("LiveMediaCtrller", "playSeekBar playbackLiveSwitch falied.");
                } else {
                    LiveMediaController.this.setTitle(fileName);
                    //发送通知
                    liveSwitcher.dispatchMessage(851970, (playMode == 2 ? EventListener.PlaybackMode.playback : EventListener.PlaybackMode.live));
                }
                seeking = false;
                updateControls();
                updateControlBarVisibility();
                //play backing delete other resource download
                releaseDownloadResources(null,false);
            }
        };
    }

    public void seekTo(long second){
        // Ignored while the activity is not shown. The stored seekProgress chooses the branch:
        // after a live switch it is Integer.MAX_VALUE, so the live branch runs and second is not
        // used.
        if (!activity.isActivityShow()) {
            return;
        }
        switchPlayback(seekProgress, second);
    }

    public void onSeekEnd(SeekBar seekBar) {
        // The drop point becomes the switch target with targetSecond -1, so the time comes from
        // the bar position. The crop bar then returns and the popup is redrawn at the new thumb
        // position.
        seekAndSchedule(seekBar.getProgress(), -1, true);

        if (cropEnabled) {
            if (cropSeekBar != null) {
                cropSeekBar.setVisibility(View.VISIBLE);
                cropHintView.setVisibility(View.INVISIBLE);
                dismissPopups();
            }
        }
        VLog.v("LiveMediaCtrller", "onStopTrackingTouchExt");
        showSeekbarPopup();
    }

    /**
     * 设置当前播放项
     *
     * @param item 设备
     */
    public void setCurrentItem(Device item) {
        // The old session's listener is removed before replacing the item. A null item leaves no
        // listener registered, and the previous playbackSource stays in place.
        // It is keyed by this controller, not by the device's sessionId: the recordings list and
        // the playback screens opened over the live view register under the device's sessionId,
        // replacing what is there, and remove it when they close.
        if (mediaItem != null){
            AppServices.getInstance().liveVideoService.removeListener(hashCode());
        }
        mediaItem = item;
        if (item == null) {
            return;
        }
        playbackSource = new PlaySwitcherProxy(mpLib, item);
        AppServices.getInstance().liveVideoService.addListener(hashCode(), eventListener);
    }

    protected void captureThumb(CommandResult result) {
        // The progress dialog is sized to 70% of the screen's short side by half that; for
        // example, a short side of 1080 gives 756 by 378. The file in result.dataStr is downloaded
        // into the device's package directory under its own file name. Both the completion
        // callback and the download start require the activity to be shown and not finishing.
        String title = activity.getString(R.string.down_capture_progress_ing);
        DownloadDialog captureProgress = new DownloadDialog(activity, 100, title);
        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(activity);
        int measuredHeight = dm.heightPixels > dm.widthPixels ? dm.widthPixels : dm.heightPixels;
        int btnY = (int) (measuredHeight * 0.7);
        captureProgress.setSize(btnY, btnY / 2);
        captureProgress.onProgress(100);
        captureProgress.cancelable = true;
        captureProgress.callback = new DownloadDialog.FileCallback() {
            @Override
            public void onComplete(String path) {
                if (!activity.isActivityShow() || activity.isFinishing()) {
                    return;
                }
                ((AbsPlayerActivity) activity).showCaptureThumb(path);
            }
        };
        if (!((AbsPlayerActivity) activity).isActivityShow() || activity.isFinishing()) {
            return;
        }

        RemotePlayCall.getInstance().actionEventCallBack(128, null);
        String filePath =
                StorageManager.getPackageDirFor((Device)result.device, 0) + FileUtils.getFileName(result.dataStr);
        captureProgress.download(result.dataStr, filePath, false, (Device)result.device);
    }


    @Override
    public void setTitle(final String text) {
        // The text argument goes only to the base class; the title view is rebuilt from fileName
        // plus a suffix chosen by simple mode and playMode. playMode 2 picks a playback string,
        // and any other value picks a live string. The play/pause button is visible only in
        // playback.
        super.setTitle(text);
        String tip = activity.getResources().getString(AppConfig.isSimpleMode() ? playMode == 2? R.string.playback :
                R.string.player_live : playMode == 2? R.string.play_live_video_play_backing :
                R.string.play_live_video_play_live);
        titleView.setText(fileName + " " + tip);
        if (frameLayout != null && frameLayout.verticalShowView != null){
            frameLayout.verticalShowView.setTitle(fileName + " " + tip);
        }


        if (playMode == 2){
            playPauseButton.setVisibility(View.VISIBLE);
        }else {
            playPauseButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void unregisterEventHandler(EventHandler mEventHandler) {
        // Besides the base unregister, this resets the playback proxy if setCurrentItem has
        // created one.
        super.unregisterEventHandler(mEventHandler);
        if (playbackSource != null){
            playbackSource.reset();
        }
    }


    @Override
    public void onVisibilityChanged(boolean visible) {
        // Any visibility change stops the speed timer and clears its samples, so the next
        // onPrepareShow starts fresh. It also dismisses the capture popup. With crop enabled, the
        // bar returns to live when in live mode, and the crop bar gives way to its hint.
        super.onVisibilityChanged(visible);
        if (rxTimer != null) {
            rxTimer.cancel();
            rxTimer = null;
            lastRxBytes = 0;
            lastRxTime = 0;
        }
        if (captureThumbPopup != null) {
            captureThumbPopup.dismiss();
            captureThumbPopup = null;
        }
        if (cropEnabled && cropSeekBar != null) {
            resetProgressToLive();
            cropSeekBar.setVisibility(View.INVISIBLE);
            cropHintView.setVisibility(View.VISIBLE);
            dismissPopups();
        }
    }

    @Override
    protected void scheduleRefresh(boolean silent) {
        // While seeking, only the re-post happens. Otherwise an unset playMode takes the device's
        // current live mode from capacity, and live mode keeps the bar at its end. Message 3 is
        // re-posted after refreshInterval on every call, including while seeking.
        if (!seeking) {
            Device params = null;
            if (mediaItem.getTopDev().isUnknownDevice()){
                params = mediaItem;
            }else {
                params = mediaItem.getTopDev();
            }
            if (params != null){
                if (-1 == playMode) {
                    playMode = params.capacity.curLiveMode;
                }
            }
            if (playMode == 1) {
                seekBar.setProgress(seekBar.getMax());
            }
            updateControls();
        }
        uiHandler.sendEmptyMessageDelayed(3, refreshInterval);
    }
    @Override
    public void show() {
        // The controller shows only in landscape. In portrait its view stays as laid out, so a
        // show only brings back what a dismiss hid (leaving the screen, the cut button).
        if (!landscape) {
            setViewVisible(true);
            return;
        }
        super.show();
    }

    @Override
    public void onShown() {
        // The first show waits 1000 ms before drawing the popup; later shows draw it at once.
        super.onShown();
        if (firstResume) {
            firstResume = false;
            uiHandler.removeMessages(69633);
            uiHandler.sendEmptyMessageDelayed(69633, 1000);
        } else {
            showSeekbarPopup();
        }
    }

        @Override
        public void onPrepareShow () {
            // With AppConfig.showRxSpeed, a timer starts 500 ms after showing and then ticks every
            // 2000 ms. The title is refreshed in either case.
            super.onPrepareShow();
            if (AppConfig.showRxSpeed) {
                lastRxBytes = TrafficStats.getTotalRxBytes();
                lastRxTime = System.currentTimeMillis();
                rxTimer = new VTimer("rx_timer");
                rxTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The speed is the byte difference scaled to one second: 300000 bytes over
                        // 2000 ms gives 150000 bytes per second, formatted by showFileSize with
                        // "/S" appended. A non-positive time step is replaced by the 2000 ms
                        // period. The first tick after a reset only records a sample.
                        long totalRxBytes = TrafficStats.getTotalRxBytes();
                        long now = System.currentTimeMillis();
                        if (0 != lastRxBytes) {
                            long diff = now - lastRxTime;
                            if(diff <= 0){
                                diff = 2000;
                            }
                            rxSpeedText = FileUtils.showFileSize((totalRxBytes - lastRxBytes) * 1000 / diff) + "/S";
                        }
                        lastRxBytes = totalRxBytes;
                        lastRxTime = now;
                        // The task cancels its own timer once the controller is hidden.
                        if (!isShowing()) {
                            if (rxTimer != null) {
                                rxTimer.cancel();
                                rxTimer = null;
                            }
                        }
                    }
                }, 500, 2000);
            }

            setTitle("");
        }

    @Override
    protected boolean canPlay(){
        return true;
    }

    @Override
    protected void initLayout() {
        // mediaItem must already be set by setCurrentItem. Parameters come from the item itself
        // when its top device is unknown, otherwise from the top device.
        mediaInfo = mediaItem.getTopDev().isUnknownDevice()? mediaItem.params:mediaItem.getTopDev().params;
        TrackService trackService = AppServices.getInstance().trackService;

        cropEnabled = true;

        // Balanced by removeListener in release.
        AppServices.getInstance().phoneManager.statManager.addListener(stateListener);
        // The bar starts at its end, the live position.
        seekBar.setProgress(seekBar.getMax());
        seekBar.setPadding(0, 0, 0, 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                onSeekEnd(bar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                onSeekStart(bar);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                // Only user drags while the controller is shown post message 2. At the maximum
                // arg1 is Integer.MAX_VALUE; otherwise it is the mapped second, or the current
                // epoch second when the progress maps to 0. No switch happens until the drag ends
                // in onSeekEnd.
                if (fromuser && isShowing()) {
                    refreshCount = 0;
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 2;
                    if (progress >= seekBar.getMax()) {
                        msg.arg1 = Integer.MAX_VALUE;
                    } else {
                        int time = (int) ((TimeSeekbar)seekBar).getTimeForProgress(progress);
                        if (time == 0) {
                            msg.arg1 = (int) (System.currentTimeMillis() / 1000);
                        } else {
                            msg.arg1 = time;
                        }
                    }
                    msg.arg2 = 1;
                    uiHandler.sendMessage(msg);
                }
            }
        });

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the seek bar still handle every touch. On release the crop
                // bar comes back and the popups close.
                if (cropEnabled && cropSeekBar != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        cropSeekBar.setVisibility(View.VISIBLE);
                        cropHintView.setVisibility(View.INVISIBLE);
                        dismissPopups();
                        return false;
                    }
                }
                return false;
            }
        });

        rxText = (TextView) view.findViewById(R.id.rx_text);
        if (AppConfig.showRxSpeed) {
            rxText.setVisibility(View.VISIBLE);
        } else {
            rxText.setVisibility(View.GONE);
        }
        timeView = (TextView)view.findViewById(R.id.time_current);
        timeCurrentLayout = (RelativeLayout)view.findViewById(R.id.time_current_layout);
        thumbCache = AppServices.getInstance().liveVideoService.getThumbCache(mediaItem.getTopDev());
        devResButton = (ImageView) view.findViewById(R.id.menu_dev_res);
        if(AppConfig.isNewStyle()){
            devResButton.setBackgroundResource(0);
            devResButton.setBackgroundResource(R.drawable.player_sel_dev_res_2new);
        }
        TextView devResNumText = (TextView) view.findViewById(R.id.dev_res_num_text);
        devResButton.setOnClickListener(this);
        playbackControlBar = (LinearLayout)view.findViewById(R.id.control_bar_2k_playback_right);
        controlBarLeft = view.findViewById(R.id.controlbar_left);
        settingButton = (ImageView) view.findViewById(R.id.menu_player_setting);
        // In simple mode the setting button gets no click listener from here.
        if(!AppConfig.isSimpleMode()){
            settingButton.setOnClickListener(this);
        }

        micButton = (ImageView) view.findViewById(R.id.menu_player_mic);
        micButton.setOnClickListener(this);
        titleBar = (RelativeLayout)view.findViewById(R.id.title_bar);

        loadDeviceResource();
    }
    @Override
    public void onClick(View v) {
        // After the base handler runs, the picture-on-video button stops here. The setting button
        // passes the item, or its top device, to setCallback. The resource button opens the album
        // only when its tag holds a MediaFileList, so a click before the list is stored does
        // nothing.
        super.onClick(v);
        if (v.getId() == R.id.menu_pic_on_video) {
            return;
        }else if (v.getId() == R.id.menu_player_setting) {
            Device selectedItem = null;
            if (mediaItem.getTopDev().isUnknownDevice()){
                selectedItem = mediaItem;
            }else {
                selectedItem = mediaItem.getTopDev();
            }
            setCallback(selectedItem);
        } else if (v.getId() == R.id.menu_dev_res) {
            Object object = v.getTag();
            if (null == object || !(object instanceof MediaFileList)) {
                return;
            }
            MediaFileList mflist = (MediaFileList) v.getTag();
            openAlbumThumb(mflist);
        }
    }

    @Override
    public boolean isLive() {
        // An unknown mode (-1) counts as live.
        return playMode != 2;
    }
    @Override
    public void onSnapshot() {
    }

    @Override
    protected void onPositionChanged() {
        // In playback, this advances the bar by whole seconds of player time since lastSeekTime. A
        // missing baseline, a backwards step or a jump of more than 30 s resets the baseline
        // without moving the bar. For example, a baseline of 10000 and a current value of 12500
        // give a diff of 2500, so the progress grows by 2 and the baseline becomes 12500; the
        // leftover 500 ms is not carried over.
        if (seeking) {
            return;
        }
        long currentTime = mpLib.getDuration();
        if (playMode == 2) {
            long diff;
            if (lastSeekTime == 0 || (diff = (currentTime - lastSeekTime)) < 0 || diff > 30 * 1000) {
                lastSeekTime = currentTime;
                diff = 0;
            }

            long second = diff / 1000;

            if (second > 0) {
                lastSeekTime = currentTime;
                int i = (int) (seekBar.getProgress() + second);
                seekBar.setProgress(i);
                seekProgress = i;
            }
        }
    }
}
