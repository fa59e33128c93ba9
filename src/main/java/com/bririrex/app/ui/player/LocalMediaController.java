/*
 * Plays local video files and adds a sport-data overlay to them, on top of the shared controller
 * base. The overlay path starts in addSrOverlay, which releases the player and asks the sport
 * manager to join bitmaps. The manager then calls zipCallback, which encodes to a temporary file
 * in the background, and overlayListener reports progress, finish, pause or error. On finish the
 * output is copied to a new f_sport_ file, recorded in the video table with a thumbnail, and
 * played. mediaPath, the cached video record, the inherited locked flag and homeClicked are shared
 * across these steps. bindViews, setSportManager and initLayout must run before any overlay or
 * menu action, because those use the views and the processor they set.
 */
package com.bririrex.app.ui.player;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.callback.ResultCallback;
import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.widget.ChoiceListAdapter;
import com.bririrex.app.ui.widget.PopupHelper;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.handler.DeviceFlags;
import app.device3.PhoneManager;
import dialog.DialogFactory;
import dialog.InfoDialog;
import app.media.VideoItem;
import app.player.AbsMediaPlayer;
import app.player.PlayerException;
import sport.SportHandlerMgr;
import app.welneria.LoginChecker;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;
import app.events.StatsReporter;
import app.events.VideoOperator;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * 本地播放器播放控制
 */
public class LocalMediaController extends MediaControllerBase {

    /**
     * Temporary encode target: prepareZipPath fills it before zipCallback uses it both as the
     * processVideo output and as the key the listener is registered under.
     */
    private String zipOutputPath;
    /**
     * Shared processor taken from AppServices in initLayout; it is null until then, which is why
     * onError and the tip dialog check it before stopping it.
     */
    private VideoOperator localVideoProcessor;
    protected SportHandlerView sportHandlerView;
    /**SR按钮 添加*/
    protected ImageView overlayButton;
    /**
     * Shows encode progress, which onProgress clamps to the range 2..100.
     */
    protected ProgressBar progressBar;
    /**添加SR 进度条的父布局*/
    protected View progressContainer;
    /**工具条*/
    protected View controlBar;

    /**视频质量选择布局*/
    private LinearLayout qualityLayout;

    private ImageView deleteMenu;
    private ImageView shareMenu;
    private ImageView moreMenu;
    private ImageView continuousPlayMenu;
    private ImageView rewButton;
    private ImageView fastForwardButton;
    /** 是否循环播放 */
    public int cycleMode = 0; // 0:顺序播放，1:single repeat，2:all repeat
    private TextView totalTimeText;
    /**
     * Written in scheduleRefresh from the player's getCurrentPosition and shown as the total time;
     * also used in the save name, the crop intent and the share call.
     */
    private long duration;
    /**
     * Cached table record for mediaPath; refreshCurrentVideo reloads it only when the stripped
     * path differs from video.path.
     */
    private VideoItem video;
    /**
     * While true, onProgress, onFinish, onPause and onError return at once, so their UI and state
     * changes are skipped.
     */
    public boolean homeClicked;

    private TextView qualityText;
    protected PopupWindow qualityPopup;
    public ImageView playerMask;
    /**
     * When true, the delete dialog closes the activity whatever the deletion returns; it is set
     * through setDeleteAll.
     */
    private boolean deleteAllFiles = false;
    private boolean reportBlocked = false;
    /**
     * Whether the sport view is on; it is returned to the analysis callback in startSportPreview,
     * set by the edit-button toggle and cleared by hideOverlayControls.
     */
    public boolean srReviewEnabled = true;
    /**
     * Set when an encode is paused or fails while locked; addSrOverlay then refuses with a toast,
     * and nothing in this class sets it back to false.
     */
    private boolean filterUnsupported = false;

    /**SR 编辑按钮*/
    private ImageView srEditButton;

    /**
     * Handed to joinWaterBitmap in addSrOverlay; when the manager calls it, the encode is run
     * inside an AsyncTask started through SystemUtils.asyncTaskExec.
     */
    private VCallBack zipCallback = new VCallBack() {
        @Override
        public Object callBack(Object param) {
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    localVideoProcessor.setState(zipOutputPath, 1);
                    // Raising locked here lets the pause and error callbacks know an encode was
                    // running, and makes toggleAutoGravity ask before leaving.
                    locked = true;
                    VLog.v("LocalMediaCtrller", "start to zipVideo:" + video.path + " zipOutputFile=" + zipOutputPath);
                    // The same listener is registered under the temporary path and also passed
                    // directly to processVideo.
                    localVideoProcessor.addListener(zipOutputPath, overlayListener);
                    String resolution = VideoOperator.getVideoResolution(video.path, "1920x1080");
                    localVideoProcessor.processVideo(video.path, zipOutputPath, true, locked,
                            false, null, video.duration, resolution, overlayListener);
                    return 0;
                }
            });
            return null;
        }
    };

    /**视频编辑添加水印处理的监听器*/
    private StatsReporter overlayListener = new StatsReporter() {
        // The bar update is posted to globalUiHanlder, with the value clamped so that 150 shows as
        // 100 and 0 shows as 2, the same floor showZipProgress starts from. offset and padding are
        // then passed to removeExpiredBitmaps on the callback's own thread.
        @Override
        public void onProgress(final String videoPath, final int progress, final long offset, final long padding,
                               Object obj) {
            VLog.v("LocalMediaCtrller", "onProgressChagnedDetail " + offset + " " + progress + " " + padding +
                    " isHomeOnclick:" + homeClicked);
            if (homeClicked) { // 如果正点击home键，则不处理水印进度
                return;
            }
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        int vl = progress;
                        if (vl > 100) {
                            vl = 100;
                        } else if (vl < 2) {
                            vl = 2;
                        }
                        progressBar.setProgress(vl);
                    }
                }
            });
            sportManager.removeExpiredBitmaps(offset, padding);
        }

        // On completion this clears locked, copies the output to a new f_sport_ name, records it,
        // builds a thumbnail and switches playback to the copy. The success toast and full bar are
        // posted before the copy starts.
        @Override
        public void onFinish(final String videoPath) {
            if (homeClicked) { // 如果正点击home键，则不处理
                return;
            }
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLong(R.string.video_sport_opr_success);
                    if (progressBar != null) {
                        progressBar.setProgress(100);
                    }
                }
            });
            locked = false;
            String saveName = buildSaveFilePath();
            File vf = new File(saveName);
            boolean isCopyOK = FileUtils.copyFile(videoPath, saveName);
            // After the first attempt, up to three retries run 200 ms apart, so at most four
            // attempts are made: retry++ < 3 passes for retry 0, 1 and 2.
            int retry = 0;
            while (!isCopyOK && retry++ < 3) {
                VThreadUtil.sleep(200);
                isCopyOK = FileUtils.copyFile(videoPath, saveName);
            }
            VLog.v("LocalMediaCtrller", "saveName = " + saveName + " isCopyOK=" + isCopyOK);
            // If the copy still fails, the method returns before statistics, the table record, the
            // thumbnail and replay.
            if (!isCopyOK) {
                return;
            }
            reportDataOverlay();
            // 如果拷贝成功，则把文件插入基本信息表
            final VideoItem item = new VideoItem(vf);
            item.duration = VideoOperator.getVideoDuration(saveName);
            item.downloaded = true;
            // Updates the existing row when one already has this path, so a repeated name does not
            // create a second record.
            if (AppServices.getInstance().mediaScanManager.videoDao.findByPath(item.path) == null) {
                AppServices.getInstance().mediaScanManager.videoDao.insert(item);
            } else {
                AppServices.getInstance().mediaScanManager.videoDao.update(item);
            }
            AppServices.getInstance().mediaScanManager.videoDao.scanFiles(new String[] { item.path });
            // The new file reuses the source video's cached thumbnail when it has one; otherwise a
            // 160x90 frame is extracted from the new file with the 3.0F argument.
            item.cacheImgUrl = item.getCacheImgPath(true);
            if (video.cacheImgUrl != null) {
                FileUtils.copyFile(video.cacheImgUrl, item.cacheImgUrl);
            } else {
                VideoOperator.extractVideoThumb(item.path, item.cacheImgUrl, "160x90", 3.0F);
            }
            sportManager.release();

            AppServices.getInstance().mediaScanManager.dispatchMessage(197892, null);
            // The UI changes are posted: the overlay controls are hidden and the copy is played,
            // and playVideo also updates mediaPath and the menus.
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    hideOverlayControls();
                    playVideo(item.path);
                }
            });
        }

        // A pause during an active encode (locked true) marks the filter unsupported and shows a
        // toast. In every case not skipped for home, locked is cleared and the overlay controls
        // come back.
        @Override
        public void onPause(String videoPath) {
            VLog.i("LocalMediaCtrller", "video overlay onInterrupt() isHomeOnclick:" + homeClicked);
            if (homeClicked) { // 如果正点击home键，则不处理中断回调
                return;
            }
            if (locked) {
                filterUnsupported = true;
                ToastUtils.showLong(R.string.share_video_filter_unsupport);
            }
            locked = false;
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    showOverlayControls();
                }
            });
        }

        // Works like onPause, except that the value "makebitmap_view_error", delivered in
        // videoPath, also stops the processor and clears the manager's bitmaps.
        @Override
        public void onError(String videoPath) {
            VLog.i("LocalMediaCtrller", "video overlay onError:" + videoPath + " isHomeOnclick:" + homeClicked);
            if (homeClicked) { // 如果正点击home键，则不处理异常回调
                return;
            }
            if (locked) {
                if ("makebitmap_view_error".equals(videoPath)) {
                    if (localVideoProcessor != null) {
                        localVideoProcessor.stopMcLib();
                    }
                    sportManager.clearBitmaps();
                }
                filterUnsupported = true;
                ToastUtils.showLong(R.string.share_video_filter_unsupport);
            }
            locked = false;
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    showOverlayControls();
                }
            });
        }

        @Override
        public void onEvent(String videoPath, int error, Object obj) {
        }

        // When encoding starts, the manager is given the processor as its bitmap recycler.
        @Override
        public void onStart(String videoPath) {
            sportManager.setBitmapRecycler(localVideoProcessor);
        }

        @Override
        public void onRecord(String videoPath, String record, String isok) {

        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    };

    public LocalMediaController(AbsActionbarActivity activity, AbsMediaPlayer player, View anchor) {
        super(activity, player, anchor);
    }

    /**
     * 添加SR模式
     */
    private void addSrOverlay() {
        if (sportManager == null) {
            return;
        }
        // Once an earlier encode was interrupted or failed, every later attempt stops here.
        if (filterUnsupported) {
            ToastUtils.showLong(R.string.share_video_filter_unsupport);
            return;
        }

        // Order matters here. The output path is set, progress is shown and the player is released
        // before the sport manager is configured. joinWaterBitmap then calls zipCallback later,
        // which starts the encode. The inline button shows the pause icon while the activity's own
        // play/pause button is hidden.
        prepareZipPath();
        showZipProgress();
        mpLib.release();
        if(activity instanceof LocalPlayerActivity){
            ((LocalPlayerActivity)activity).ivPlayPause.setVisibility(View.GONE);
        }
        playPauseButton.setImageResource(getPauseIcon());
        sportManager.setLayoutAdapt(true);
        sportManager.setErrorListener(overlayListener);
        sportManager.setKeepSourceSize(false);
        sportManager.setEnabled(true);
        VLog.v("LocalMediaCtrller", "addSROverlay:" + video.path);
        sportManager.joinWaterBitmap(zipCallback);
    }

    // 转换播放模式：顺序播放，循环播放
    private void toggleCycleMode() {
        // Cycles 0 to 1 to 2 and back to 0: from 2, 2+1=3 and 3%3=0, which selects the off icon
        // and text.
        cycleMode++;
        cycleMode %= 3;
        int icon = R.drawable.player_sel_cycle_off;
        int strId = R.string.player_recycle_off;
        if (cycleMode == 2) {
            icon = R.drawable.player_sel_cycle_all;
            strId = R.string.player_recycle_all;
        } else if (cycleMode == 1) {
            icon = R.drawable.player_sel_cycle_one;
            strId = R.string.player_recycle_one;
        }
        continuousPlayMenu.setImageResource(icon);
        ToastUtils.showShort(strId);
    }

    // 显示视频画质选择菜单
    private void showQualityMenu() {
        // Row 1 stands for the thumb version and the other rows for the full one; whether the
        // current file is a thumb preselects the row.
        Resources resources = activity.getResources();
        String[] items = resources.getStringArray(R.array.video_qualit_for_playback);
        int index = VideoItem.isThumbVideo(mediaPath) ? 1 : 0;
        final ChoiceListAdapter adapter = new ChoiceListAdapter(activity, items, R.layout.player_sub_menu_line, index);
        int selectItemView = R.layout.menu_2k_videoqualit_select;
        View popview = View.inflate(activity, selectItemView, null);
        ListView listView = (ListView)popview.findViewById(R.id.select_item_view);
        listView.setAdapter(adapter);

        qualityPopup = new PopupHelper().createPopup(activity,qualityText,popview);

        // Picking row 1 on a full video looks up its thumb counterpart, and picking another row on
        // a thumb video looks up the big one. Choosing the quality already playing leaves path
        // null and only closes the popup. A failed lookup shows a toast and leaves playback
        // unchanged.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = null;
                if (position == 1) {
                    if (!VideoItem.isThumbVideo(mediaPath)) {
                        path = VideoItem.findThumbVideo(mediaPath);
                        if (path == null) {
                            ToastUtils.showShort(R.string.live_player_video_qualit_switch_no_nd);
                        }
                    }
                } else if (VideoItem.isThumbVideo(mediaPath)) {
                    path = VideoItem.findBigVideo(mediaPath);
                    if (path == null) {
                        ToastUtils.showShort(R.string.live_player_video_qualit_switch_no_fhd);
                    }
                }
                if (path != null) {
                    mediaPath = path;
                    playVideo(mediaPath);
                    adapter.setSelectedIndex(position);
                }
                VLog.v("LocalMediaCtrller", "after switch videoPath:" + mediaPath);
                qualityPopup.dismiss();
            }
        });
    }

    private void showDeleteConfirm() {
        final String path = mediaPath.replace("file://", "");
        InfoDialog dialog = DialogFactory.createMessageDialog(activity, activity.getString(R.string.delete_video_confirm));
        dialog.cancelable = true;
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With deleteAllFiles, the activity closes whatever deleteVideoItemByPath returns;
                // otherwise it closes only on true, and a false result shows a failure toast.
                if (deleteAllFiles) {
                    AppServices.getInstance().mediaScanManager.deleteVideoItemByPath(path);
                    ToastUtils.showShort(R.string.album_msg_all_file_deleted);
                    activity.finish();
                } else {
                    if (AppServices.getInstance().mediaScanManager.deleteVideoItemByPath(path)) {
                        ToastUtils.showShort(R.string.album_msg_all_file_deleted);
                        activity.finish();
                    } else {
                        ToastUtils.showShort(R.string.comm_file_del_failed);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 打开SR编辑视频界面
     */
    private void openCropActivity() {
        // The crop screen gets one-element arrays holding the current file and duration, with
        // watermark support switched on.
        String srcVideo = mediaPath.replace("file://", "");
        long [] durationList = {duration};
        String[] paths = {srcVideo};
        Intent intent = new Intent(activity, ShareVideoCropActivity.class);
        intent.putExtra("all_res_list", paths);
        intent.putExtra("extra_video_support_watermark",true);
        intent.putExtra("all_duration_list", durationList);
        activity.startActivity(intent);
    }

    /**
     * Shown when leaving during an encode. Confirming clears locked, stops the processor and
     * closes the activity with result 102, the same code toggleAutoGravity uses.
     */
    private void showSrAddingTipDialog() {
        InfoDialog dialog = DialogFactory.createMessageDialog(activity,
                activity.getString(R.string.sr_adding_text_tip));
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locked = false;
                if (localVideoProcessor != null) {
                    localVideoProcessor.stopMcLib();
                }
                dialog.dismiss();
                activity.setResult(102);
                activity.finish();
            }
        });
        dialog.cancelable = true;
        dialog.show();
    }

    // 视频上报完成回调
    private void onReportDone() {
    }

    private void toggleFavorite() {
        VLog.v("LocalMediaCtrller", "favVideoAction mVideo = " + video);
        if (video == null) {
            return;
        }
        // The flipped flag is written to the scan manager first, then the cached record is flipped
        // to match. Nothing happens when there is no cached record.
        AppServices.getInstance().mediaScanManager.setFavorite(mediaPath.replace("file://", ""),
                !video.isFave);
        updateVideoState(true);

        video.isFave = !video.isFave;
        VLog.v("LocalMediaCtrller", "mVideo = " + video);
    }

    private String buildSaveFilePath() {
        refreshCurrentVideo();
        // Builds f_sport_<yyyyMMddHHmmss>_<duration/1000>.<source extension> after the value
        // FileUtils.getFileUrlNoName gives for the source path. For example, a duration of 65432
        // with an mp4 source ends in "_65.mp4".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        StringBuilder bdr = new StringBuilder(sdf.format(System.currentTimeMillis()));
        bdr.append("_").append(duration / 1000).append(".").append(FileUtils.getFileExtension(video.path));
        String saveName = FileUtils.getFileUrlNoName(video.path) + "/f_sport_" + bdr.toString();
        VLog.v("LocalMediaCtrller", "saveName:" + saveName);
        return saveName;
    }

    /**
     * The bar starts at 2. The overlay button, the right and bottom bars and the full-screen
     * button stay hidden until hideOverlayControls or showOverlayControls brings them back.
     */
    private void showZipProgress() {
        progressContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(2);
        overlayButton.setVisibility(View.GONE);
        controlBar.findViewById(R.id.controlbar_right).setVisibility(View.GONE);
        controlBar.findViewById(R.id.controlbar_bottom).setVisibility(View.GONE);
        fullScreenButton.setVisibility(View.GONE);
    }

    private void refreshCurrentVideo() {
        String path = mediaPath;
        if (path == null) {
            return;
        }
        path = path.replace("file://", "");
        if (video == null || !path.equals(video.path)) {
            video = AppServices.getInstance().mediaScanManager.videoDao.findByPath(path);
        }
        VLog.v("LocalMediaCtrller", "updateFaveMenu localPath = " + path + ", mVideo = " + video);
    }

    // 初始化新的输出名称
    private void prepareZipPath() {
        refreshCurrentVideo();
        zipOutputPath = VideoOperator.getTempTargetName(video.path, false);
    }

    /**
     * Previous and next both let LocalPlayerActivity pick the path, restart sport analysis for it
     * and then play it. The cast throws ClassCastException for any other host activity.
     */
    protected void playPreviousVideo() {
        LocalPlayerActivity lpa = ((LocalPlayerActivity) activity);
        mediaPath = lpa.previousVideoPath();
        startSportPreview(mediaPath);
        playVideo(mediaPath);
    }

    private void playNextVideo() {
        LocalPlayerActivity lpa = ((LocalPlayerActivity) activity);
        mediaPath = lpa.nextVideoPath();
        startSportPreview(mediaPath);
        playVideo(mediaPath);
    }

    private void shareVideo() {
        Uri avUri = Uri.parse(VideoItem.toFileUri(mediaPath.replace("file://", "")));
        ShareUtils su = ShareUtils.getInstance();
        su.shareWithDuration(activity.getContext(), false, "", avUri, duration,
                ShareUtils.TYPE_VIDEO);
    }

    /**
     * Counts one data-overlay use; it is called only after a successful copy in onFinish.
     */
    private void reportDataOverlay() {
        StatisticCountInfo info = new StatisticCountInfo(
                StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DATA_OVERLAY);
        AppServices.getInstance().countTracker.record(info);
    }

    /**
     * Names containing f_video_, f_network_, f_sport_ or f_share_ are not editable, so files
     * written by buildSaveFilePath are reported as non-editable to the more menu.
     */
    private boolean isEditableVideo() {
        refreshCurrentVideo();
        String name = FileUtils.getFileName(video.path);
        return !name.contains("f_video_") && !name.contains("f_network_") && !name.contains("f_sport_")
                && !name.contains("f_share_");
    }

    /**
     * After refreshing the record, this hides delete and shows the more menu in every case.
     */
    private void updateFullScreenAdapter() {
        refreshCurrentVideo();
        deleteMenu.setVisibility(View.GONE);
        moreMenu.setVisibility(View.VISIBLE);
    }

    private void updateQualityMenu() {
        if (mediaPath == null) {
            return;
        }
        VLog.d("LocalMediaCtrller", "updateQualitSwitchMenu:videoPath:" + mediaPath);
        VLog.d("LocalMediaCtrller", "VVideo.isThumbVideo(videoPath):" + VideoItem.isThumbVideo(mediaPath));
        // The label is shown only when the other quality exists: a full file needs a thumb
        // counterpart and a thumb file needs a big one. && binds tighter than ||, so the two
        // halves are separate cases. The text names the current quality either way.
        if (!VideoItem.isThumbVideo(mediaPath) && VideoItem.findThumbVideo(mediaPath) == null || VideoItem.isThumbVideo(mediaPath)
                && VideoItem.findBigVideo(mediaPath) == null) {
            VLog.d("LocalMediaCtrller", "VVideo.getThumbVideo(videoPath) = null");
            qualityText.setVisibility(View.GONE);
        } else {
            qualityText.setVisibility(View.VISIBLE);
        }
        qualityText.setText(VideoItem.isThumbVideo(mediaPath) ? R.string.palyer_2k_palyback_qualit_of_nd
                : R.string.palyer_2k_palyback_qualit_of_hd);
    }

    /**
     * Runs after a finished encode. It hides the overlay controls, turns sport review off and
     * restores both control bars. The full-screen button returns only when
     * PhoneManager.enabledFlag is set.
     */
    private void hideOverlayControls() {
        sportHandlerView.setVisibility(View.GONE);
        srReviewEnabled = false;
        overlayButton.setVisibility(View.GONE);
        srEditButton.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (PhoneManager.enabledFlag && fullScreenButton != null) {
            fullScreenButton.setVisibility(View.VISIBLE);
        }
        controlBar.findViewById(R.id.controlbar_right).setVisibility(View.VISIBLE);
        controlBar.findViewById(R.id.controlbar_bottom).setVisibility(View.VISIBLE);
    }

    /**
     * The edit and add buttons stay hidden until analysis reports ready data, and the callback
     * shows them then. The callback's return value tells the manager whether review is currently
     * on.
     */
    private void startSportPreview(String mediaPath) {
        setSrEditVisible(false);
        overlayButton.setVisibility(View.GONE);
        sportHandlerView.setVisibility(View.GONE);
        if (sportManager == null) {
            VLog.v("LocalMediaCtrller", "sportHandlerMgr == null");
            return;
        }
        // Readiness and the stored duration are cleared before the new file is analysed.
        sportManager.dataReady = false;
        sportManager.setVideoDuration(0);
        sportManager.startAnalyseData(mediaPath.replace("file://", ""), null, 0, new VCallBack() {
            @Override
            public Object callBack(Object param) {
                boolean ready = (Boolean) param;
                if (ready) {
                    setSrEditVisible(true);
                    overlayButton.setVisibility(View.VISIBLE);
                }
                return srReviewEnabled;
            }
        });
    }

    /**
     * Mode 2 moves to the previous file in the list; any other mode (only 1 reaches here) replays
     * the current path.
     */
    private void playByMode(int mode) {
        if (mode == 2) {
            playPreviousVideo();
        } else {
            playVideo(mediaPath);
        }
    }

    private void playVideo(String path) {
        VLog.v("LocalMediaCtrller",
                "play another url." + DeviceFlags.isConnected(null));
        // A paused player is released before the new path loads. getIntOption is called only when
        // DeviceFlags.isConnected(null) is false, and a PlayerException is logged while the UI
        // updates below still run.
        if (mpLib.isPaused()) {
            mpLib.release();
        }
        try {
            if(!DeviceFlags.isConnected(null)){
                mpLib.getIntOption(path, getPlayerType(), false);
            }
        } catch (PlayerException e) {
            VLog.e("LocalMediaCtrller", e);
        }
        ((LocalPlayerActivity) activity).setStrVideoPath(path);
        setTitle(path);
        mediaPath = path;
        updateQualityMenu();
        updateVideoState(false);
        updateFullScreenAdapter();
    }

    private void updateVideoState(boolean userClick) {
        refreshCurrentVideo();
    }

    /**
     * Used after an interrupted or failed encode, and the reverse of showZipProgress. The overlay,
     * edit button and sport view come back, the progress views hide, and the full-screen button is
     * left as it is.
     */
    public void showOverlayControls() {
        sportHandlerView.setVisibility(View.VISIBLE);
        overlayButton.setVisibility(View.VISIBLE);
        srEditButton.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        controlBar.findViewById(R.id.controlbar_right).setVisibility(View.VISIBLE);
        controlBar.findViewById(R.id.controlbar_bottom).setVisibility(View.VISIBLE);
    }

    public void updatePlayerMask() {
        if (playerMask == null) {
            return;
        }
        if (mpLib == null) {
            return;
        }
        // The mask is shown for the idle, pause, end, error and playback-end states and hidden for
        // prepared and playing. Other states leave it alone, and visibility changes only when it
        // differs.
        AbsMediaPlayer.PlayerState state = mpLib.getState();
        if (state == AbsMediaPlayer.PlayerState.PLAYER_IDLE) {
            if (playerMask.getVisibility() == View.GONE) {
                playerMask.setVisibility(View.VISIBLE);
            }
        } else if (state == AbsMediaPlayer.PlayerState.PLAYER_PREPARED) {
            if (playerMask.getVisibility() == View.VISIBLE) {
                playerMask.setVisibility(View.GONE);
            }
        } else if (state == AbsMediaPlayer.PlayerState.PLAYER_PLAYING) {
            if (playerMask.getVisibility() == View.VISIBLE) {
                playerMask.setVisibility(View.GONE);
            }
        } else if (state == AbsMediaPlayer.PlayerState.PLAYER_PAUSE) {
            if (playerMask.getVisibility() == View.GONE) {
                playerMask.setVisibility(View.VISIBLE);
            }
        } else if (state == AbsMediaPlayer.PlayerState.PLAYER_END) {
            if (playerMask.getVisibility() == View.GONE) {
                playerMask.setVisibility(View.VISIBLE);
            }
        } else if (state == AbsMediaPlayer.PlayerState.PLAYER_ERR) {
            if (playerMask.getVisibility() == View.GONE) {
                playerMask.setVisibility(View.VISIBLE);
            }
        } else if (state == AbsMediaPlayer.PlayerState.PLAYER_PLAYBACK_END) {
            if (playerMask.getVisibility() == View.GONE) {
                playerMask.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void handleCustomMessage(Message msg) {
        switch (msg.what) {
            // Playback ended. cycleMode 0 stops here, 1 replays and 2 moves via playPreviousVideo.
            // The bar is then pinned to its maximum and the current time copies the total label,
            // and updatePlayerMask runs after every message.
            case 265: // 播放结束
                if (cycleMode != 0) {
                    playByMode(cycleMode);
                }
                seekBar.setProgress(seekBar.getMax());
                timeView.setText(totalTimeText.getText());
                break;
            default:
                break;
        }
        updatePlayerMask();
    }

    @Override
    public void onPlayerClick(View v, ResultCallback callback) {
        // Reporting is refused for thumb videos and while reportBlocked is set. After the login
        // check, onReportDone is called, and it does nothing.
        if (v.getId() == R.id.more_menu_delete_layout) {
            showDeleteConfirm();
        } else if (v.getId() == R.id.more_menu_report_layout) {
            if (VideoItem.isThumbVideo(mediaPath)) {
                ToastUtils.showLong(R.string.report_select_video_is_smallstream);
                return;
            }
            if (reportBlocked)
                return;
            ShareUtils.checkAndShare(activity, new LoginChecker.LoginCallback() {
                @Override
                public void onResult(boolean flag) {
                    onReportDone();
                }
            });
        } else if (v.getId() == R.id.more_menu_filter_layout) {
            StatisticCountInfo info = new StatisticCountInfo(
                    StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_VIDEO);
            AppServices.getInstance().countTracker.record(info);
            openCropActivity();
        } else if (v.getId() == R.id.root) {
            dismiss(true);
        } else {
            super.onPlayerClick(v, callback);
        }
    }

    /**
     * Must run before any overlay path, because those methods use these views without null checks.
     * Taps on the overlay button go to onClick.
     */
    public void bindViews(SportHandlerView handlerView, ImageView overlayButton, ProgressBar progress,
                          View container, View controlBar) {
        sportHandlerView = handlerView;
        this.overlayButton = overlayButton;
        this.progressBar = progress;
        progressContainer = container;
        this.controlBar = controlBar;
        overlayButton.setOnClickListener(this);
    }

    public void setSportManager(SportHandlerMgr sportManager) {
        this.sportManager = sportManager;
    }

    /**
     * Any visibility change closes and drops the quality popup, so showQualityMenu builds a fresh
     * one next time.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (qualityPopup != null) {
            qualityPopup.dismiss();
            qualityPopup = null;
        }
    }

    @Override
    protected void scheduleRefresh(boolean delay) {
        super.scheduleRefresh(delay);

        if (seeking) {
            return;
        }
        // Runs after the base refresh and is skipped while seeking. duration takes
        // getCurrentPosition and is shown as the total, and the bar's max is reset only when that
        // reading differs from the current max. The getDuration value is capped at duration before
        // it sets the current time and the progress, so progress never exceeds max.
        duration = mpLib.getCurrentPosition();
        setTimeText(totalTimeText, duration, 1);
        if (mpLib.getCurrentPosition() != seekBar.getMax()) {
            seekBar.setMax((int) duration);
        }
        long position = mpLib.getDuration();
        if (position > duration) {
            position = duration;
        }
        setTimeText(timeView, position, 1);
        seekBar.setProgress((int) position);
    }

    /**
     * During an encode, this asks first through the tip dialog. Otherwise, result 102 and finish
     * happen at once if dismissWithCallback returns true, or later from its callback if it
     * receives true.
     */
    @Override
    public void toggleAutoGravity(boolean enabled) {
        if (locked) {
            showSrAddingTipDialog();
            return;
        }
        boolean ok = dismissWithCallback(true, new ResultCallback() {
            @Override
            public Object callBack(Object param) {
                if ((Boolean) param) {
                    dismiss(true);
                    activity.setResult(102);
                    activity.finish();
                }
                return null;
            }
        });
        if (ok) {
            activity.setResult(102);
            activity.finish();
        }
    }

    @Override
    public void onPrepareShow() {
        // Refreshes the record, the more-menu state and the quality label each time before the
        // controller shows.
        super.onPrepareShow();
        updateVideoState(false);
        updateFullScreenAdapter();
        updateQualityMenu();
    }

    public void setSrEditVisible(boolean visible) {
        srEditButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDeleteAll(boolean deleteAllFiles) {
        this.deleteAllFiles = deleteAllFiles;
    }

    @Override
    public void initLayout() {
        srEditButton = (ImageView) view.findViewById(R.id.sr_edit_btn);
        srEditButton.setOnClickListener(this);
        timeView = (TextView) view.findViewById(R.id.time_current);
        totalTimeText = (TextView) view.findViewById(R.id.time_total);
        continuousPlayMenu = (ImageView) view.findViewById(R.id.continuous_play_menu);
        continuousPlayMenu.setOnClickListener(this);
        // Icon mapping: 0 is off, 1 is single, and any other value uses the all-repeat icon,
        // matching toggleCycleMode.
        int icon = R.drawable.player_sel_cycle_all;
        if (cycleMode == 0) {
            icon = R.drawable.player_sel_cycle_off;
        } else if (cycleMode == 1) {
            icon = R.drawable.player_sel_cycle_one;
        }
        continuousPlayMenu.setImageResource(icon);
        shareMenu = (ImageView) view.findViewById(R.id.share_menu);
        shareMenu.setOnClickListener(this);
        if (!AppConfig.isShareEnabled()) {
            shareMenu.setVisibility(View.GONE);
        }
        deleteMenu = (ImageView) view.findViewById(R.id.del_menu);
        deleteMenu.setOnClickListener(this);
        rewButton = (ImageView) view.findViewById(R.id.rew);
        rewButton.setOnClickListener(this);
        fastForwardButton = (ImageView) view.findViewById(R.id.ffwd);
        fastForwardButton.setOnClickListener(this);

        qualityText = (TextView) view.findViewById(R.id.menu_palyback_qualitvideo_tv);
        qualityLayout = (LinearLayout) view.findViewById(R.id.ll_qualitvideo);
        qualityLayout.setOnClickListener(this);
        // The previous and next buttons are hidden when the activity holds one video or none.
        if (((LocalPlayerActivity) activity).getVideoCount() <= 1) {
            rewButton.setVisibility(View.GONE);
            fastForwardButton.setVisibility(View.GONE);
        }

        moreMenu = (ImageView) view.findViewById(R.id.more_menu);
        moreMenu.setOnClickListener(this);
        // The processor reference is taken here, so zipCallback and the listener need initLayout
        // to have run.
        localVideoProcessor = AppServices.getInstance().videoOperator;

        fullScreenButton = (ImageView) view.findViewById(R.id.full_srceen_adater_img);
        fullScreenButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first, and each branch below is a separate id test. The edit button
        // flips the sport view and shows the open or closed icon for the new state.
        super.onClick(v);

        if (v.getId() == R.id.sr_edit_btn) {
            if (sportManager != null) {
                srReviewEnabled = sportManager.toggleVisibility();
                //切换设置按钮的状态的时候，同时设置显示界面的变化
                boolean enable = srReviewEnabled;//当前sr界面是否显示
                if (enable) {
                    srEditButton.setImageResource(R.drawable.btn_player_sr_review_open);
                } else {
                    srEditButton.setImageResource(R.drawable.btn_player_sr_review_close);
                }
            }
        } else if (v.getId() == R.id.sr_add_btn) {
            addSrOverlay();
        }
        if (v.getId() == R.id.rew) {
            playPreviousVideo();
        }
        if (v.getId() == R.id.ffwd) {
            playNextVideo();
        }
        if (v.getId() == R.id.ll_qualitvideo) {
            showQualityMenu();
        }
        if (v.getId() == R.id.continuous_play_menu) {
            toggleCycleMode();
        }
        if (v.getId() == R.id.fav_video_menu) {
            toggleFavorite();
        }
        if (v.getId() == R.id.share_menu) {
            shareVideo();
        }
        if (v.getId() == R.id.del_menu) {
            showDeleteConfirm();
        }
        // The more button dismisses the controller, then asks the surface view to show its menu
        // with the flag from isEditableVideo.
        if (v.getId() == R.id.more_menu) {
            dismiss(true);
            if (frameLayout != null && frameLayout.surfaceView != null) {
                frameLayout.surfaceView.showMoreMenu(true, isEditableVideo());
            }
        }
    }
}
