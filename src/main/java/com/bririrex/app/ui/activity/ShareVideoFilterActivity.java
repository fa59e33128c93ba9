/*
 * Previews a recorded video and lets the user pick background music, mute the original sound and
 * switch a sport data overlay on or off, then re-encodes the video with those choices and either
 * saves a copy beside the source or takes the publish route. onCreate binds views, reads the
 * intent extras, sizes the preview and starts playback, while onResume builds a fresh
 * SportHandlerMgr whose data analysis may turn the overlay on. A Save or Publish click goes
 * through copyAndZipShare and prepareOutput to SportHandlerMgr.joinWaterBitmap, whose callback
 * stops any running conversion on a background task and then calls VideoOperator.processVideo with
 * videoOperateListener. That listener drives the wait dialog and, on finish, copies and registers
 * the saved file, renames the output and records the options it was made with. The publishing flag
 * blocks repeat clicks until a terminal listener callback or onResume clears it, and homePressed,
 * set by a home-key broadcast, silences the listener's UI feedback.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkRes;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.video.mc.VideoResampler;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutForListView;
import com.bririrex.app.ui.widget.VVideoView;

import adapter.ListAdapter2;
import app.core.AppServices;
import app.events.StatsReporter;
import app.events.VideoOperator;
import app.media.VideoItem;
import app.welneria.ScreenUtils;
import app.welneria.SdkBootstrap;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;
import app.operate.PlayerOperateListener;
import app.operate.VideoOperateBean;
import app.operate.VideoOperateMgr;
import app.service.MsgListener;
import app.sport.SportFileUtils;
import app.sport.SportTrackManager;
import app.status.StorageManager;
import app.ui.ImmersiveHelper;
import app.ui3.WeakOwnerHandler;
import dialog.DialogFactory;
import dialog.DialogUtils;
import dialog.InfoDialog;
import dialog.ToastDialog;
import sport.SportHandlerMgr;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks from the publish, save, mute, tab and overlay buttons and from the custom action
 * bar, and also messages from the shared VideoOperator through msgArrival once onCreate registers
 * it.
 */
public class ShareVideoFilterActivity extends AbsActionbarActivity implements View.OnClickListener {
    private static final String TAG = "ShareVideoFilterActivity";
    /**
     * Delay between two playback-position polls (message 131074); at 50 ms the handler samples the
     * player about twenty times a second while the ticker runs.
     */
    private long progressIntervalMs = 50L;

    /**
     * Index into watermarkModels. While it is 0, startProgressTicker and stopProgressTicker return
     * at once and selectMusic skips its progress reset, so the position poll never starts.
     */
    private int                  watermarkIndex = 0;
    private RelativeLayout       fileWatermarkLayout;
    private FrameLayout          videoFrame;
    private VVideoView           videoView;

    private ActionBar            actionBar;
    private ViewGroup.LayoutParams videoLayoutParams;
    private Button               publishButton;
    private Button               saveButton;
    private ToastDialog          tipView;
    /**
     * Preview size in pixels, set in initVideoLayout from the screen's short side and reused for
     * the overlay views and the file-watermark layout.
     */
    private int                  videoWidth, videoHeight;
    private int                  screenLongSide;
    private int                  screenShortSide;
    /**
     * videoPath is the original file and cropVideoPath the cropped one; getSourcePath picks
     * between them with isCrop. musicPath is null when music entry 0 is selected, otherwise
     * StorageManager.musicDir joined with the item's path.
     */
    private String               videoPath, cropVideoPath, musicPath;
    private boolean              isCrop;
    private boolean              isShare;
    private boolean              supportWatermark;
    private LinearLayoutForListView             watermarkList;
    private List<WatermarkRes> watermarkModels       = new ArrayList<WatermarkRes>();
    private List<MusicItem>      musicItems            = new ArrayList<MusicItem>();
    /**
     * Position in musicItems of the chosen track, where 0 means no music. It starts at 0, so
     * tapping entry 0 first does nothing in selectMusic.
     */
    private int                  selectedMusicPos      = 0;
    private LinearLayoutForListView             musicList;
    private ListAdapter2<MusicItem>    musicAdapter;
    private boolean              musicTabSelected;
    private View                 watermarkLayout, musicLayout;
    private View                 musicTitle, watermarkTitle, watermarkTitleSelectLine, musicTitleSelectLine;
    private View                 titleLine;
    private ImageView            watermarkImg, musicImg, muteImage;
    private TextView             watermarkText, musicText;
    private String               videoResolution;
    private long                 videoDuration;
    private String               coverPath;
    private int                  playProgress;
    /**
     * Alternates on each delivery of message 65538: the first delivery sets it and re-posts the
     * message, the second clears it and restarts playback.
     */
    private boolean              processing;
    private boolean              mute;
    private boolean              keepQuality;
    boolean                      videoPaused;
    /**
     * Set when the music or mute choice could not be applied because no VideoOperateBean existed
     * yet; onModeSwitch applies the stored value once a bean is available and clears the flag.
     */
    private boolean              audioPending = false;
    private boolean              mutePending  = false;

    private String          zipOutputFile;
    private View         selectedMusicView;
    private boolean addOverlay;
    private DialogUtils progressDialog = null;
    /**
     * Guard against a second Save or Publish while one encode is in flight. It is set on click and
     * cleared by the listener's onError, onPause and onFinish and by onResume.
     */
    private boolean publishing = false;
    /**
     * True for the Save path and false for Publish; onFinish reads it to decide whether to copy
     * and register the output file.
     */
    private boolean saveRequested;

    private SportHandlerMgr waterMarkHelper;
    private SportTrackManager  watermarkCache;
    private SportHandlerView   sportWaterView, sportView;

    private ImageView          srImage;

    /**
     * srEnabled tracks the overlay toggle shown to the user, while addOverlay is what processVideo
     * and buildOutputPath read; toggleSr and initWaterView set both, and the home-key receiver
     * clears only addOverlay.
     */
    private boolean        srEnabled;
    private boolean              windowFocused;
    /**
     * Becomes true after a successful save; the click handler then compares the current options
     * with savedSrEnabled, savedMute and savedMusicPos to decide whether a new encode is needed.
     */
    private boolean              hasSaved;
    private boolean              exitRequested;

    private boolean         muteChangedByUser;
    private boolean              musicChanged;

    private VideoOperator videoManager;
    /**
     * Set by videoOperateListener.onRecord when it reports a non-empty record. It controls the
     * "_H" suffix in buildOutputPath and which rename onFinish applies to the output.
     */
    private boolean encodeExDone;
    /**
     * Handler holding the activity weakly; onDestroy calls cancelAll on it. Code 4353 restarts
     * playback, 65538 toggles the processing flag, and 131074 is the self-repeating
     * playback-position poll.
     */
    private WeakOwnerHandler<ShareVideoFilterActivity> messageHandler = new WeakOwnerHandler<ShareVideoFilterActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted 200 ms after onCreate; restarts playback of the current source from
                // position 0.
                case 4353: {
                    VideoOperateMgr.getInstance().seekAndPlay(videoView, getSourcePath(), 0, -1);
                    break;
                }
                // On a first delivery (processing false) it sets processing and schedules itself
                // again in 100 ms; that second delivery clears processing, drops queued copies,
                // resets playProgress, empties the file-watermark layout and restarts playback
                // from 0.
                case 65538: {
                    if (!processing) {
                        loadWatermark();
                    }
                    if (!processing) {
                        processing = true;
                        messageHandler.sendEmptyMessageDelayed(65538, 100);
                    } else {
                        processing = false;
                        messageHandler.removeMessages(65538);
                        playProgress = 0;
                        fileWatermarkLayout.removeAllViews();
                        VideoOperateMgr.getInstance().seekAndPlay(videoView, getSourcePath(), 0, -1);
                    }
                    break;
                }
                // Polls the player and converts its position to progress units of 1000 /
                // progressDivisor milliseconds. With progressDivisor 1, a position of 2350 ms
                // gives 2350 / 1000 = 2. playProgress only moves forward, so a seek back leaves it
                // unchanged until playback passes the old value.
                case 131074: {
                    if (VideoOperateMgr.getInstance().getPlayer() != null) {
                        long curPlayProgress = VideoOperateMgr.getInstance().getPlayer().getCurrentPosition();
                        VLog.v(TAG, "curPlayProgress:" + curPlayProgress);
                        // Integer division: progressDivisor must stay between 1 and 1000, because
                        // a larger value makes 1000 / progressDivisor zero and the division throws
                        // ArithmeticException.
                        int position = (int) (curPlayProgress / (1000 / progressDivisor));
                        if (position > playProgress) {
                            playProgress = position;
                            VLog.v(TAG, "curPlayProgress:" + playProgress + " " +progressDivisor);
                            onProgressChanged();
                        }
                    }

                    // Re-posts itself even when there is no player, so the poll keeps running
                    // until stopProgressTicker removes it or the handler is cancelled.
                    messageHandler.sendEmptyMessageDelayed(131074, progressIntervalMs);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Read by the handler only when a 131074 message arrives, so it being declared after the
     * handler does not matter.
     */
    private int progressDivisor =  1;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        super.msgArrival(what, obj);
        switch (what) {
            case 18874385:
                onRefresh();
                break;
            case 2162689:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_video_sportview_iv: {
                toggleSr(true);
                break;
            }
            case R.id.share_video_back_ly: {
                confirmCancel();
                break;
            }
            // Ignored until the window has first gained focus and while an encode is running.
            // After a previous save, only options whose control is visible (or the music tab, if
            // selected) count as changes; with none changed the existing output is reopened
            // instead of being encoded again. Example: saved with mute true, user now unmutes with
            // the mute icon visible, so changed is true and a new encode starts.
            case R.id.share_video_save_ly:
            case R.id.share_video_save_bt:
                if (!windowFocused || publishing) {
                    return;
                }
                publishing = true;
                saveRequested = true;
                if (musicChanged && isShare) {
                    ToastUtils.showLong(R.string.share_video_filtered_text);
                    return;
                }
                if (hasSaved) {
                    boolean changed = false;
                    if (srImage.getVisibility() == View.VISIBLE && savedSrEnabled != srEnabled) {
                        changed = true;
                    }
                    if (muteImage.getVisibility() == View.VISIBLE && savedMute != mute) {
                        changed = true;
                    }
                    if (musicTabSelected && selectedMusicPos != savedMusicPos) {
                        changed = true;
                    }

                    if (!changed) {
                        openSavedVideo();
                        return;
                    }
                }
                copyAndZipShare();
                break;
            // muteChangedByUser keeps the state the user chose. When the user unmutes, the source
            // supports the mc library and a track is selected, the music is reset to entry 0 so
            // original sound and a music track are not combined.
            case R.id.share_video_mute_iv:
                toggleMute(true);
                muteChangedByUser = mute;
                if (!muteChangedByUser && VideoOperator.isMcLibSupported(getSourcePath()) && (musicPath != null)) {
                    selectMusic(null, 0);
                }
                break;
            case R.id.share_video_watermark_title:
                musicTabSelected = false;
                updateTabs();
                break;
            // The music tab can be chosen only when watermark support is on; checkWatermarkSupport
            // turns that off for share mode and API levels below 16.
            case R.id.share_video_music_title:
                if (!supportWatermark) {
                    return;
                }
                musicTabSelected = true;
                updateTabs();
                break;
            // Publish marks saveRequested false so onFinish skips the copy into the source folder;
            // if musicChanged is set it goes straight to onPublishDone without encoding.
            case R.id.share_video_publish_bt: {
                if (!windowFocused || publishing) {
                    return;
                }
                publishing = true;
                saveRequested = false;
                if (musicChanged) {
                    onPublishDone();
                    return;
                }
                copyAndZipShare();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_video_filter_activity);
        ImmersiveHelper.applyImmersive(this, getResources().getColor(R.color.color_black_1a1c1e));
        bindViews();
        readIntentExtras();
        initVideoLayout();
        onRefresh();
        initMusicList();
        updateActionBarMenu();
        AppServices.getInstance().videoOperator.registerMsgListener(2162689, this);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeFilter);
        videoView.coverImage.setVisibility(View.GONE);
        messageHandler.sendEmptyMessageDelayed(4353, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (watermarkCache.watermarkList != null) {
            VLog.v(TAG, "save watermarkResList cacheObject");
            SdkBootstrap.trackService.saveObject("obj_watermark_list", watermarkCache.watermarkList);
        }
        AppServices.getInstance().videoOperator.unregisterMsgListener((MsgListener) this);
        if (messageHandler != null) {
            messageHandler.cancelAll();
        }
        if (waterMarkHelper != null) {
            waterMarkHelper.release();
        }
        videoView.release();
        unregisterReceiver(homeKeyReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VideoOperateMgr.getInstance().onActivityPause(this);
        if (waterMarkHelper != null) {
            waterMarkHelper.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initWaterView();
        homePressed = false;
        publishing = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            windowFocused = true;
        }
    }

    @Override
    public void updateActionBarMenu() {
        super.updateActionBarMenu();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View mActionBarView = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
        TextView cancelTv = (TextView) mActionBarView.findViewById(R.id.share_video_back_tv);
        cancelTv.setText(R.string.album_fragment_select_file_back);
        TextView editTitltTv = (TextView) mActionBarView.findViewById(R.id.edit_title);
        editTitltTv.setText(R.string.share_video_cut);
        ImageView backImage = (ImageView) mActionBarView.findViewById(R.id.share_video_back_iv);
        backImage.setImageResource(R.drawable.web_browser_exit_btn_nor);
        TextView saveTv = (TextView) mActionBarView.findViewById(R.id.share_video_save_text);
        saveTv.setText(R.string.share_travels_cover_title);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(mActionBarView, params);
        ViewParent parent = mActionBarView.getParent();
        if (parent instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) parent;
            toolbar.setPadding(0, 0, 0, 0);
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        findViewById(R.id.share_video_back_ly).setOnClickListener(this);
        findViewById(R.id.share_video_save_ly).setOnClickListener(this);
        if (!isShare) {
            findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);
        }
    }

    private void copyAndZipShare() {
        // prepareOutput stops playback and fixes zipOutputFile before the wait dialog opens.
        // Encoding itself starts only in zipStartCallback, which joinWaterBitmap invokes once the
        // overlay bitmaps are joined.
        VLog.v(TAG, "doCopyAndZipShare");
        prepareOutput();
        progressDialog = DialogUtils.createWaitDialog(this, String.format(getString(R.string.share_video_compressing), ""));
        progressDialog.setTimeout(600);
        if (waterMarkHelper != null) {
            // Static flag on VideoResampler, so it stays set for every later resample in the
            // process, not just this one.
            VideoResampler.isForceEncoderH264 = true;
            waterMarkHelper.setKeepSourceSize(keepQuality);
            waterMarkHelper.setEnabled(srEnabled);
            waterMarkHelper.joinWaterBitmap(zipStartCallback);
        }
    }

    /**
     * Selecting the already selected position returns early, which also skips the playback
     * restart. When no VideoOperateBean exists yet the choice is kept in audioPending for
     * onModeSwitch. With a null view (the reset from the mute button) the old row is
     * un-highlighted but selectedMusicView keeps pointing at it.
     */
    private void selectMusic(View view, int pos) {
        if (selectedMusicPos == pos) {
            return;
        }
        selectedMusicPos = pos;
        musicChanged = false;
        if (selectedMusicPos == 0) {
            musicPath = null;
        } else {
            MusicItem item = (MusicItem) musicAdapter.getDataItem(selectedMusicPos);
            // Example: an entry whose path string is "song.mp3" becomes StorageManager.musicDir +
            // "song.mp3"; the array entry must carry any separator itself because none is added
            // here.
            musicPath = StorageManager.musicDir + item.path;
        }
        VideoOperateBean b = VideoOperateMgr.getInstance().getBeanForView();
        if (b != null) {
            audioPending = false;
            b.setThumbnail(musicPath);
        } else {
            audioPending = true;
            VLog.i(TAG, "set audiopath faild:" + musicPath);
        }

        if (null != selectedMusicView) {
            ((TextView) selectedMusicView.findViewById(R.id.txt_music_item)).setTextColor(getResources().getColor(R.color.gray_80));
            ImageView scellectIamge = (ImageView) selectedMusicView.findViewById(R.id.img_music_item);
            scellectIamge.setImageBitmap(null);
        }
        if (null != view) {
            ((TextView) view.findViewById(R.id.txt_music_item)).setTextColor(getResources().getColor(R.color.white_full));
            ImageView image = (ImageView) view.findViewById(R.id.img_music_item);
            image.setImageResource(R.drawable.music_pic_pre);
            selectedMusicView = view;
        }
        if (watermarkIndex != 0) {
            playProgress = 0;
            onProgressChanged();
        }
        VideoOperateMgr.getInstance().seekAndPlay(videoView, getSourcePath(), 0, -1);
    }

    /**
     * Flips mute and passes it to the current bean through setMinimized, or marks it pending for
     * onModeSwitch. The icon is updated in both directions; the toast argument only decides
     * whether the tip dialog is shown.
     */
    private void toggleMute(boolean toast) {
        mute = !mute;
        VideoOperateBean b = VideoOperateMgr.getInstance().getBeanForView();
        if (b != null) {
            mutePending = false;
            b.setMinimized(mute);
        } else {
            mutePending = true;
            VLog.i(TAG, "set mute faild:" + musicPath);
        }

        if (mute) {
            muteImage.setImageResource(R.drawable.content_icon_sel_voice);
            if (!toast) {
                return;
            }
            ensureTipView();
            tipView.setIconResource(R.drawable.share_video_voice_close);
            tipView.setMessage(getString(R.string.share_video_music_close_succeed));
            tipView.dismissAfter(1);
        } else {
            muteImage.setImageResource(R.drawable.content_icon_nor_voice);
            if (!toast) {
                return;
            }
            ensureTipView();
            tipView.setIconResource(R.drawable.share_video_voice_open);
            tipView.setMessage(getString(R.string.share_video_music_open_succeed));
            tipView.dismissAfter(1);
        }
    }

    private void confirmCancel() {
        // On confirm it sets exitRequested, stops the asynchronous job and the temp folder derived
        // from videoPath, cancels pending media scans and clears the static bitmap cache before
        // finishing; the mc library is stopped only when an overlay helper exists.
        final InfoDialog cancelDialog = DialogFactory.createMessageDialog(this, getString(R.string.share_video_filter_cancel));
        cancelDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitRequested = true;
                cancelDialog.dismiss();
                videoManager.stopAsync();//取消水印合成
                videoManager.deleteTempFolder(VideoOperator.getTempDir(videoPath));
                AppServices.getInstance().mediaScanManager.cancelPending();
                VideoOperator.clearBitmapCache();
                if (waterMarkHelper != null) {
                    videoManager.stopMcLib();
                }
                finish();
            }
        });
        cancelDialog.cancelable = true;
        cancelDialog.show();
    }

    /**
     * Flips srEnabled and addOverlay together and shows or hides sportView. The tip dialog is
     * always configured, but only shown when showTip is true.
     */
    private void toggleSr(boolean showTip) {
        if (srEnabled) {
            addOverlay = false;
            sportView.setVisibility(View.GONE);
            srImage.setImageResource(R.drawable.btn_sr_share_close);
            ensureTipView();
            tipView.setIconResource(R.drawable.share_sr_video_close);
            tipView.setMessage(getString(R.string.share_video_sr_close_succeed));
            if (showTip) {
                tipView.dismissAfter(1);
            }
            srEnabled = false;
        } else {
            sportView.setVisibility(View.VISIBLE);
            srImage.setImageResource(R.drawable.btn_sr_share_open);
            ensureTipView();
            tipView.setIconResource(R.drawable.share_sr_video_open);
            tipView.setMessage(getString(R.string.share_video_sr_open_succeed));
            if (showTip) {
                tipView.dismissAfter(1);
            }
            srEnabled = true;
            addOverlay = true;
        }
    }

    /**
     * One music entry; the third constructor argument is stored as a path relative to
     * StorageManager.musicDir, not as a full URL.
     */
    static class MusicItem {
        public MusicItem(String name, int iconRes, String url) {

            this.iconRes = iconRes;
            this.name = name;
            this.path = url;
        }

        private int    iconRes;

        private String name;
        private String path;
    }

    /**
     * Builds each music row from item_music_layout, using the item's icon as the row image
     * background and its name as the label.
     */
    private static class MusicAdapter extends ListAdapter2<MusicItem> {

        public MusicAdapter(Context context, List<MusicItem> list) {
            super(context, list);
        }

        @Override
        public View createItemView(int position) {
            View view = getInflater().inflate(R.layout.item_music_layout, null);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.img_music_item);
            TextView textName = (TextView) view.findViewById(R.id.txt_music_item);
            MusicItem musicItem = (MusicItem) getDataItem(position);
            imgIcon.setBackgroundResource(musicItem.iconRes);
            textName.setText(musicItem.name);
            return view;
        }

    }

    /**
     * The file that is previewed and encoded: the cropped copy when isCrop is set, otherwise the
     * original.
     */
    private String getSourcePath() {
        return isCrop ? cropVideoPath : videoPath;
    }

    /**
     * Builds the save target in the source folder with videoPath's extension. The prefix is
     * "f_sport_" when the overlay is on or the original name already contains it, else "f_video_",
     * followed by a 14-digit yyyyMMddHHmmss stamp. Example: a sport-named source with encodeExDone
     * false and no overlay gives folder/f_video_<stamp>_H.mp4 for an mp4 source.
     */
    private String buildOutputPath() {
        String dateSuffix = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
        String fileNamePrefix = "f_video_";
        if (addOverlay) {
            fileNamePrefix = "f_sport_";
        }
        String originVideoFileName = FileUtils.getFileName(videoPath);
        if (originVideoFileName.contains("f_sport_")) {
            fileNamePrefix = "f_sport_";
        }
        String saveName = fileNamePrefix + dateSuffix;
        String optFileName = FileUtils.getFileName(getSourcePath());
        if (SportFileUtils.isSportFileName(optFileName) && !encodeExDone) {
            saveName = saveName + "_H";
        }
        return FileUtils.getFileUrlNoName(videoPath) + "/" + saveName + "." + FileUtils.getFileExtension(videoPath);
    }

    /**
     * supportWatermark must be read before checkWatermarkSupport, which can only turn it off.
     * isShare decides which of the publish and save buttons is visible, and the shared
     * SportTrackManager is kept for onDestroy.
     */
    private void readIntentExtras() {
        watermarkCache = AppServices.getInstance().sportTrackManager;
        videoPath = getIntent().getStringExtra("share_filter_videopath");
        cropVideoPath = getIntent().getStringExtra("share_filter_crop_videopath");
        videoDuration = getIntent().getLongExtra("extra_video_duration", 0);
        videoResolution = getIntent().getStringExtra("extra_video_resolution");
        coverPath = getIntent().getStringExtra("extra_video_cover");
        supportWatermark = getIntent().getBooleanExtra("extra_video_support_watermark", false);
        keepQuality = getIntent().getBooleanExtra("extra_video_iskeepquality", false);
        isCrop = getIntent().getBooleanExtra("extra_video_iscrop", false);
        isShare = getIntent().getBooleanExtra("extra_video_share", false);
        getIntent().getBooleanExtra("extra_is_from_playback", false);
        publishButton.setVisibility(isShare ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(isShare ? View.GONE : View.VISIBLE);
        videoManager = AppServices.getInstance().videoOperator;
        checkWatermarkSupport();
        initTabs();
        updateTabs();
    }

    private void ensureTipView() {
        if (tipView == null) {
            tipView = new ToastDialog(this);
        }
    }

    /**
     * The loop runs over the eight icon resources, so R.array.music_names and R.array.music_paths
     * must each hold at least eight entries or the loop throws ArrayIndexOutOfBoundsException.
     */
    private void initMusicList() {
        int[] iconRess = new int[]{R.drawable.music_pic_0, R.drawable.music_pic_1, R.drawable.music_pic_2, R.drawable.music_pic_3, R.drawable.music_pic_4,
                                   R.drawable.music_pic_5, R.drawable.music_pic_6, R.drawable.music_pic_7};
        String[] names = getResources().getStringArray(R.array.music_names);
        String[] paths = getResources().getStringArray(R.array.music_paths);
        for (int i = 0; i < iconRess.length; i++) {
            MusicItem item = new MusicItem(names[i], iconRess[i], paths[i]);
            musicItems.add(item);
        }
        musicAdapter = new MusicAdapter(this, musicItems);
        musicList.setAdapter((MusicAdapter) musicAdapter);
        musicList.setOnItemClickListener(new LinearLayoutForListView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Object item, int pos) {
                // When the source supports the mc library, picking a track mutes the original
                // sound, and returning to entry 0 unmutes it unless the user muted it by hand;
                // toggleMute(false) changes the icon without a tip.
                if (VideoOperator.isMcLibSupported(getSourcePath())) {
                    if ((pos > 0) && !mute) {
                        toggleMute(false);
                    }
                    if ((pos == 0) && mute && !muteChangedByUser) {
                        toggleMute(false);
                    }
                }
                selectMusic(v, pos);
            }
        });

        // Keeps the progress poll tied to the player: mode reset and resume stop it. A mode switch
        // resets progress, sends 4068 to the manager's handler and restarts it, then, for video
        // playback, applies any pending music or mute choice and re-shows the overlay view if the
        // overlay is on.
        VideoOperateMgr.getInstance().registerListener(this, new PlayerOperateListener() {
            @Override
            public void onModeReset(Activity context, VVideoView videoView, String videoUrl) {
                videoPaused = true;
                stopProgressTicker();
            }

            @Override
            public void onJump(Activity context, VVideoView videoView, String videoUrl) {
            }

            @Override
            public void onModeSwitch(Activity context, VVideoView videoView, String videoUrl, boolean audioOnly) {
                videoPaused = false;
                playProgress = 0;
                VideoOperateMgr.getInstance().getHandler().sendEmptyMessage(4068);
                startProgressTicker();
                if (audioOnly) {
                    return;
                }
                if (audioPending) {
                    VideoOperateBean b = VideoOperateMgr.getInstance().getBeanForView();
                    if (b != null) {
                        audioPending = false;
                        b.setThumbnail(musicPath);
                    }
                }

                if (mutePending) {
                    VideoOperateBean b = VideoOperateMgr.getInstance().getBeanForView();
                    if (b != null) {
                        mutePending = false;
                        b.setMinimized(mute);
                    }
                }

                if ((srImage.getVisibility() == View.VISIBLE) && srEnabled && (sportView.getVisibility() == View.GONE)) {
                    sportView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResume(Activity context, VVideoView videoView, String videoUrl) {
                videoPaused = true;
                stopProgressTicker();
            }
        });
    }

    private void initWaterView() {
        // In share mode the overlay starts off. The analysis callback can turn it on only when the
        // result is true and supportWatermark holds; since checkWatermarkSupport clears
        // supportWatermark in share mode, the overlay is not enabled here for shares.
        if (isShare) {
            srEnabled = false;
        }
        // The helper receives the player current at this moment, which is why it is rebuilt on
        // every resume rather than once.
        waterMarkHelper = new SportHandlerMgr(sportView, sportWaterView, VideoOperateMgr.getInstance().getPlayer());
        waterMarkHelper.startAnalyseData(getSourcePath(), null, videoDuration, new VCallBack() {
            @Override
            public Object callBack(Object object) {
                boolean conditon = (boolean) object;
                if (conditon && supportWatermark) {
                    srImage.setVisibility(View.VISIBLE);
                    srEnabled = true;
                    addOverlay = srEnabled;
                }
                VLog.v(TAG, "initNewWaterView:" + srEnabled);
                return srEnabled;
            }
        });
    }

    /**
     * The music tab is the default and the watermark tab header, divider and underline are hidden.
     */
    private void initTabs() {
        musicTabSelected = true;
        watermarkTitle.setVisibility(View.GONE);
        titleLine.setVisibility(View.GONE);
        watermarkTitleSelectLine.setVisibility(View.GONE);
        SportTrackManager.EmptyHolder holder = AppServices.getInstance().sportTrackManager.helper;
    }

    /**
     * Clears supportWatermark below API 16 or in share mode; it never sets it back to true.
     */
    private boolean checkWatermarkSupport() {
        if (Build.VERSION.SDK_INT < 16) {
            supportWatermark = false;
        }
        if (isShare) {
            supportWatermark = false;
        }
        return supportWatermark;
    }

    /**
     * The preview uses the screen's short side as width and a 16:9 height. Example: short side
     * 1080 gives 1080 x 607 (9 * 1080 / 16 = 607.5, truncated). When keepQuality is set and the
     * resolution level is 6, the frame becomes 1080 * 10 / 16 = 675 high and the overlay title
     * area gets the 675 - 607 = 68 pixel difference.
     */
    private void initVideoLayout() {
        int cropRes = VideoOperator.getResolutionLevel(videoResolution);
        DisplayMetrics displayMetrics = ScreenUtils.getDisplayMetrics(this);
        screenLongSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        screenShortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        VLog.v(TAG, "videoLanWidth:" + screenLongSide + " videoLanHeight:" + screenShortSide);

        videoWidth = videoHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                videoHeight = 9 * videoWidth / 16;
                videoLayoutParams.width = videoWidth;
                videoLayoutParams.height = videoHeight;
                videoView.setLayoutParams(videoLayoutParams);

        ViewGroup.LayoutParams layoutParams = videoFrame.getLayoutParams();
        boolean holdAspectRatio = keepQuality && cropRes == 6;
        layoutParams.width = videoWidth;
        layoutParams.height = holdAspectRatio ? videoWidth * 10 / 16 : videoHeight;
        videoFrame.setLayoutParams(layoutParams);
        sportView.setViewWidthAndHight(videoWidth, videoHeight);
        ViewGroup.LayoutParams sportParams = sportWaterView.getLayoutParams();
        sportParams.width = layoutParams.width;
        sportParams.height = layoutParams.height;
        sportWaterView.setLayoutParams(sportParams);
        if (holdAspectRatio) {
            sportWaterView.setTitleLayout(layoutParams.height - videoHeight);
        }
        VideoOperateMgr.getInstance().addOperateBean(this, videoView);
        VideoOperateMgr.getInstance().play(videoView, "file://" + getSourcePath(), cropRes, false, videoDuration, coverPath, null, videoLayoutParams.width, videoLayoutParams.height);
        videoView.setSupportPause(true);
        videoView.setSupportFullPlay(false);
        videoView.setSurfaceViewEnable(true);
        videoView.setIsSupportSeekBar(false);
        videoView.setSupportShowOsd(false);

        ViewGroup.LayoutParams params1 = fileWatermarkLayout.getLayoutParams();
        params1.width = videoWidth;
        params1.height = videoHeight;
        fileWatermarkLayout.setLayoutParams(params1);
    }

    private void bindViews() {
        actionBar = getSupportActionBar();
        videoView = (VVideoView) findViewById(R.id.share_video_crop_view);
        videoView.setSupportSport(false);
        videoView.setCoverImage(R.drawable.background_share_video);
        publishButton = (Button) findViewById(R.id.share_video_publish_bt);
        saveButton = (Button) findViewById(R.id.share_video_save_bt);
        publishButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        videoFrame = (FrameLayout) findViewById(R.id.shareVideoLy);
        videoLayoutParams = videoView.getLayoutParams();
        muteImage = (ImageView) findViewById(R.id.share_video_mute_iv);
        muteImage.setOnClickListener(this);
        watermarkList = (LinearLayoutForListView) findViewById(R.id.share_video_watermark_List);
        musicList = (LinearLayoutForListView) findViewById(R.id.share_video_music_List);
        watermarkLayout = findViewById(R.id.share_video_watermark_layout);
        musicLayout = findViewById(R.id.share_video_music_layout);
        watermarkTitle = findViewById(R.id.share_video_watermark_title);
        musicTitle = findViewById(R.id.share_video_music_title);
        titleLine = findViewById(R.id.share_video_tilte_line);
        watermarkTitleSelectLine = findViewById(R.id.share_video_watermark_title_select_line);
        musicTitleSelectLine = findViewById(R.id.share_video_music_title_select_line);
        watermarkImg = (ImageView) findViewById(R.id.share_video_watermark_img);
        watermarkText = (TextView) findViewById(R.id.share_video_watermark_text);
        musicImg = (ImageView) findViewById(R.id.share_video_music_img);
        musicText = (TextView) findViewById(R.id.share_video_music_text);
        fileWatermarkLayout = (RelativeLayout) findViewById(R.id.share_video_file_watermark_layout);
        watermarkTitle.setOnClickListener(this);
        musicTitle.setOnClickListener(this);
        srImage = (ImageView) findViewById(R.id.share_video_sportview_iv);
        sportView = (SportHandlerView) findViewById(R.id.sport_view_lay);
        sportWaterView = (SportHandlerView) findViewById(R.id.sport_view_lay_water);
        srImage.setOnClickListener(this);
    }

    private void loadWatermark() {
        WatermarkRes model = watermarkModels.get(watermarkIndex);
    }

    private void onRefresh() {
    }

    /**
     * With keepQuality on, a track selected and sound not muted, mute is forced to true so the
     * encode uses the track instead of the original audio. The output name depends on addOverlay,
     * so this must run after the overlay state is final.
     */
    private void prepareOutput() {
        VideoOperateMgr.getInstance().stop(videoView, false);
        if (keepQuality && selectedMusicPos != 0 && !mute) {
            mute = true;
            VLog.i(TAG, "force mute!");
        }
        zipOutputFile = VideoOperator.getCropTargetName(getSourcePath(), addOverlay);
    }

    private boolean homePressed;

    private void onPublishDone() {
    }

    /**
     * Shares zipOutputFile, which after onFinish may carry its renamed sport name, not the copy
     * made by buildOutputPath.
     */
    private void openSavedVideo() {
        ShareUtils.getInstance().shareWithDuration(ShareVideoFilterActivity.this, false, "", Uri.parse(VideoItem.toFileUri(zipOutputFile)), videoDuration, ShareUtils.TYPE_VIDEO);
    }

    private void onProgressChanged() {

    }

    /**
     * Removing before sending keeps only one poll chain alive when the ticker is started twice.
     */
    private void startProgressTicker() {
        if (watermarkIndex == 0) {
            return;
        }
        messageHandler.removeMessages(131074);
        messageHandler.sendEmptyMessage(131074);
    }

    /**
     * Treats ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey" as the home key. Besides setting
     * homePressed, which silences the listener callbacks, it aborts a running overlay encode: the
     * dialog is closed, addOverlay cleared, the mc library stopped and the helper released.
     */
    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if ((reason != null) && reason.equals("homekey")) {
                    VLog.v(TAG, "homeReceiver on down ok");
                    homePressed = true;
                    if ((AppServices.getInstance().videoOperator != null) && addOverlay) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        addOverlay = false;
                        AppServices.getInstance().videoOperator.stopMcLib();
                        if (waterMarkHelper != null) {
                            waterMarkHelper.release();
                        }
                    }
                }
            }
        }

    };

    private void stopProgressTicker() {
        if (watermarkIndex == 0) {
            return;
        }
        messageHandler.removeMessages(131074);
    }

    /**
     * Swaps colours, icons, underlines and the visible panel between the music and watermark tabs
     * according to musicTabSelected.
     */
    private void updateTabs() {
        if (musicTabSelected) {
            musicText.setTextColor(getResources().getColor(R.color.white));
            musicImg.setImageResource(R.drawable.share_video_filter_music_pre);
            watermarkText.setTextColor(getResources().getColor(R.color.black));
            watermarkImg.setImageResource(R.drawable.share_video_filter_watermark_nor);
            watermarkTitleSelectLine.setVisibility(View.GONE);
            musicTitleSelectLine.setVisibility(View.VISIBLE);
            watermarkLayout.setVisibility(View.GONE);
            musicLayout.setVisibility(View.VISIBLE);
        } else {
            musicText.setTextColor(getResources().getColor(R.color.black));
            musicImg.setImageResource(R.drawable.share_video_filter_music_nor);
            watermarkText.setTextColor(getResources().getColor(R.color.white));
            watermarkImg.setImageResource(R.drawable.share_video_filter_watermark_pre);
            watermarkLayout.setVisibility(View.VISIBLE);
            musicLayout.setVisibility(View.GONE);
            watermarkTitleSelectLine.setVisibility(View.VISIBLE);
            musicTitleSelectLine.setVisibility(View.INVISIBLE);
        }
    }



    private void countMusicOverlay() {
        // Counted from onFinish when a music track was used in the encode.
        AppServices.getInstance().countTracker.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_MUSIC_OVERLAY));
    }

    private void countDataOverlay() {
        // Counted from onFinish when the overlay was part of the encode.
        AppServices.getInstance().countTracker.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DATA_OVERLAY));
    }

    /**
     * Called by joinWaterBitmap. The work runs on an AsyncTask: it stops image extraction and any
     * running conversion, and the stop callback starts processVideo from either onFinish or
     * onError, so encoding proceeds even when the stop fails. It returns null.
     */
    private VCallBack zipStartCallback = new VCallBack() {
        @Override
        public Object callBack(Object object) {
            final AsyncTask<Object, Boolean, Integer> asyncTask = new AsyncTask<Object, Boolean, Integer>() {
                @Override
                protected Integer doInBackground(Object... objects) {
                    videoManager = AppServices.getInstance().videoOperator;
                    VideoOperator.stopExtractImgs();
                    videoManager.stopConvertAsync(new StatsReporter() {
                        @Override
                        public void onFinish(String targetFile) {
                            // This callback forces keepQuality true before processing. onError
                            // below starts processing with keepQuality unchanged.
                            VLog.v(TAG, "videoMgr.stop(new VideoOperateListener() onFinish");
                            videoManager.setState(zipOutputFile, 1);
                            keepQuality = true;
                            VLog.v(TAG, "start to zipVideo:mute=" + mute + ",isKeepQuality=" + keepQuality + ",curSeltMusicPos=" + selectedMusicPos + "zipVideo="
                                       + getSourcePath() + " zipOutputFile=" + zipOutputFile);
                            videoManager.addListener(zipOutputFile, videoOperateListener);
                            // Arguments come from the current fields, so changes to mute,
                            // musicPath or addOverlay made before this point (such as in
                            // prepareOutput) are what get encoded.
                            videoManager.processVideo(getSourcePath(), zipOutputFile, keepQuality, addOverlay, mute, musicPath, videoDuration, videoResolution, videoOperateListener);
                        }

                        @Override
                        public void onStart(String targetFile) {
                            VLog.v(TAG, "videoMgr.stop(new VideoOperateListener() onStart");
                        }

                        @Override
                        public void onError(String targetFile) {
                            VLog.v(TAG, "videoMgr.stop(new VideoOperateListener() onError");
                            videoManager.setState(zipOutputFile, 1);
                            VLog.v(TAG, "start to zipVideo:mute=" + mute + ",isKeepQuality=" + keepQuality + ",curSeltMusicPos=" + selectedMusicPos + "zipVideo="
                                       + getSourcePath() + " zipOutputFile=" + zipOutputFile);
                            videoManager.addListener(zipOutputFile, videoOperateListener);
                            videoManager.processVideo(getSourcePath(), zipOutputFile, keepQuality, addOverlay, mute, musicPath, videoDuration, videoResolution, videoOperateListener);
                        }

                        @Override
                        public void onRecord(String targetFile, String bussCode, String recordString) {

                        }

                        @Override
                        public void onPause(String targetFile) {

                        }

                        @Override
                        public void onProgress(String targetFile, int msgType, long curDuration, long totalDuration, Object obj) {

                        }

                        @Override
                        public void onEvent(String targetFile, int msgType, Object obj) {

                        }

                        @Override
                        public boolean isEnabled() {
                            return false;
                        }
                    });
                    return 0;
                }
            };
            SystemUtils.asyncTaskExec(asyncTask);
            return null;
        }
    };

    private StatsReporter videoOperateListener = new StatsReporter() {

        @Override
        public void onStart(String targetFile) {
            // Lets the overlay helper hand used bitmaps back through the VideoOperator once
            // encoding has started.
            waterMarkHelper.setBitmapRecycler(videoManager);
        }

        // Closes the wait dialog. It reports an unsupported overlay when addOverlay is set, and a
        // failed save otherwise. onPause below reports an unsupported overlay regardless.
        @Override
        public void onError(String targetFile) {
            // publishing is cleared before the homePressed check, so the click guard is released
            // even when feedback is suppressed.
            publishing = false;
            if (homePressed) {
                return;
            }
            VLog.i(TAG, "video overlay onError() isHomeOnclick:" + homePressed);
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showLong(addOverlay ? R.string.share_video_filter_unsupport : R.string.comm_msg_save_failed);
                }
            });
        }

        @Override
        public void onPause(String targetFile) {
            publishing = false;
            VLog.i(TAG, "video overlay onInterrupt() isHomeOnclick:" + homePressed + " isAddOverlay:" + addOverlay);
            if (homePressed) {
                return;
            }
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showLong(R.string.share_video_filter_unsupport);
                }
            });
        }

        @Override
        public void onProgress(String targetFile, int progress, long curDuration, long totalDuration, Object obj) {
            if (homePressed) {
                return;
            }
            VLog.v(TAG, "curZipProgress " + curDuration + " progress=" + progress + " max=16843062");
            waterMarkHelper.removeExpiredBitmaps(curDuration, totalDuration);
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.updateMessage(String.format(getString(R.string.share_video_compressing), (progress > 100 ? 100 : progress) + "%"));
                    }
                }
            });
        }

        @Override
        public void onEvent(String targetFile, int eventId, Object obj) {
            if (homePressed) {
                return;
            }
            VLog.v(TAG, "setAddOverlayBitmap progress " + eventId);
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.updateMessage(String.format(getString(R.string.share_video_compressing), (eventId > 100 ? 100 : eventId) + "%"));
                    }
                }
            });
        }

        @Override
        public void onFinish(String targetFile) {
            publishing = false;
            if (homePressed) {
                return;
            }
            VLog.d(TAG, "------onFinish-------targetFile:" + targetFile + " isHomeOnclick:" + homePressed);
            if ((musicPath != null)) {
                countMusicOverlay();
            }
            if (addOverlay) {
                countDataOverlay();
            }

            if (saveRequested) {
                String saveName = buildOutputPath();
                File saveFile = new File(saveName);
                boolean isCopyOK = FileUtils.copyFile(targetFile, saveName);
                int retry = 0;
                // One first attempt plus up to three retries, 200 ms apart, so a failing copy
                // blocks this callback for about 600 ms before giving up.
                while (!isCopyOK && (retry < 3)) {
                    VThreadUtil.sleep(200);
                    retry++;
                    isCopyOK = FileUtils.copyFile(targetFile, saveName);
                }
                VLog.v(TAG, "saveName = " + saveName + " isCopyOK=" + isCopyOK);
                // A failed copy closes the wait dialog, reports the failure and ends the callback
                // here; none of the steps below run.
                if (!isCopyOK) {
                    VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            ToastUtils.showLong(R.string.comm_msg_save_failed);
                        }
                    });
                    return;
                }
                // Registers the saved copy: insert when no record has this path, otherwise update,
                // then trigger a media scan, copy the cover to the item's cache image path and
                // notify the scan manager with code 197892.
                VideoItem videoItem = new VideoItem(saveFile);
                videoItem.duration = VideoOperator.getVideoDuration(saveName);
                videoItem.downloaded = true;
                if (AppServices.getInstance().mediaScanManager.videoDao.findByPath(videoItem.path) == null) {
                    AppServices.getInstance().mediaScanManager.videoDao.insert(videoItem);
                } else {
                    AppServices.getInstance().mediaScanManager.videoDao.update(videoItem);
                }
                AppServices.getInstance().mediaScanManager.videoDao.scanFiles(new String[]{videoItem.path});
                videoItem.cacheImgUrl = videoItem.getCacheImgPath(true);
                FileUtils.copyFile(coverPath, videoItem.cacheImgUrl);
                AppServices.getInstance().mediaScanManager.notifyMessage(197892, null);
            }

            // Posted 200 ms later on the UI thread. If the sport data was not encoded but the
            // source has a sport name, the output is renamed to its display name; if it was
            // encoded and the output has a sport name, the name is normalized. A failed rename
            // leaves zipOutputFile unchanged.
            VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!encodeExDone &&  SportFileUtils.isSportFileName(getSourcePath()) && !SportFileUtils.isSportFileName(zipOutputFile)) {
                        String newZipOutputFile = FileUtils.getFileUrlNoName(zipOutputFile) + "/" +
                                                  SportFileUtils.getDisplayName(FileUtils.getFileName(zipOutputFile));
                        if (FileUtils.isFileExist(zipOutputFile)) {
                            if (new File(zipOutputFile).renameTo(new File(newZipOutputFile))) {
                                zipOutputFile = newZipOutputFile;
                            }
                        }
                        VLog.v(TAG, "!isEncodeEX getOptFile = " + getSourcePath() + ", zipOutputFile = " + zipOutputFile);
                    }

                    if (encodeExDone && SportFileUtils.isSportFileName(zipOutputFile)) {
                        String newZipOutputFile = FileUtils.getFileUrlNoName(zipOutputFile) + "/" +
                                                  SportFileUtils.normalizeSportFileName(FileUtils.getFileName(zipOutputFile));
                        if (FileUtils.isFileExist(zipOutputFile)) {
                            if (new File(zipOutputFile).renameTo(new File(newZipOutputFile))) {
                                zipOutputFile = newZipOutputFile;
                            }
                        }

                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    AppServices.getInstance().countTracker.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_VIDEO_SUCCESS));
                    if (saveRequested) {
                        // Snapshot of the options this save used; the next Save click compares
                        // against it to skip re-encoding when nothing changed.
                        savedSrEnabled = srEnabled;
                        savedMute = mute;
                        savedMusicPos = selectedMusicPos;
                        hasSaved = true;
                        ensureTipView();
                        tipView.setIconResource(R.drawable.share_video_filtered_save_img);
                        tipView.setMessage(getString(R.string.share_video_filtered_text));
                        tipView.dismissAfter(1);
                        if(!isShare) {
                            // Outside share mode the compress folder is emptied except for its
                            // .nomedia file before the saved video is opened.
                            FileUtils.DeleteFolder(StorageManager.compressDir, new String[] {".nomedia"});
                            openSavedVideo();
                        }
                    } else {
                        onPublishDone();
                    }

                }
            } , 200);

        }

        @Override
        public void onRecord(String targetFile, String bussCode, String recordString) {
            if (!StringUtils.isEmpty(recordString)) {
                VLog.v(TAG, "sour:" + bussCode + " ,tag:" + recordString + " ,targetFile:" + targetFile);
               encodeExDone = true;
            }
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    };

    /**
     * Defaults for the saved snapshot; they are read only after hasSaved becomes true, by which
     * time onFinish has overwritten them.
     */
    private boolean savedSrEnabled = true;
    private boolean savedMute = true;
    private int savedMusicPos = 0;
}
