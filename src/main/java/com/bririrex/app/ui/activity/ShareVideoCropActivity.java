/*
 * Screen that lets the user pick a sub-range of one video and hands it on to
 * ShareVideoFilterActivity. onCreate reads the path, duration and resolution from the intent,
 * sizes the player to a 16:9 frame, and sets up the crop seek bar and the quality toggle. It then
 * stops any running conversion before preparing a cover and loading bar thumbnails. The seek bar's
 * listener and its RangeTasks share cropStart, cropEnd, taskQueue and pendingTask with this class.
 * Pressing next either cuts the chosen range in the background, plays the cut file and presses
 * next again, or, when the whole clip is selected, checks its length and moves on.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.seekbar.VideoCropSeekBar;

import app.core.AppServices;
import app.events.StatsReporter;
import app.events.VideoOperator;
import app.media.ImageItem;
import app.media.VideoItem;
import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;
import app.operate.PlayerOperateListener;
import app.operate.VideoOperateMgr;
import app.ui.ImmersiveHelper;
import app.ui3.WeakOwnerHandler;
import sport.SportHandHelper;
import sport.SportHandlerMgr;

import dialog.ToastDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 裁剪视频界面
 */
public class ShareVideoCropActivity extends AbsActionbarActivity implements View.OnClickListener {
    private ActionBar actionBar;
    private ImageView frameImage;
    private FrameLayout videoFrame;
    /**
     * Size of the video area, set in initVideoPlayer and reused as the size for covers and preview
     * frames.
     */
    ViewGroup.LayoutParams frameLayoutParams;
    VVideoView videoView;
    private ImageView qualityStatusIcon;
    private TextView qualityStatusText, cropTipsText;
    private View qualitySettingLayout;
    /**
     * Its enabled state serves as a busy flag: continueToFilter returns at once while it is
     * disabled, and each task turns it off and back on.
     */
    View nextButton;
    //当前是否为手机端视频上传
    private boolean fromExposureSelect = false;
    //当前是否为本地回看视频
    private boolean fromPlayback = false;
    //当前视频是否为分享视频
    private boolean shareVideo;
    //相机内部支持水印的封装格式
    private boolean supportWatermark;
    /**
     * finishing is refreshed in onPause and keeps thumbnail callbacks off the seek bar;
     * videoUnusual makes next show a toast; keepQuality is passed on to the filter screen.
     */
    private boolean cancelled, videoUnusual, finishing, keepQuality;
    /**
     * Derived from resolution; 4 or more counts as high resolution and shows the quality setting.
     */
    private int resolutionLevel = 0;
    private ToastDialog qualityDialog;
    /**
     * videoPath stays the uncut source; coverPath is replaced by the cut file's cover after a
     * crop.
     */
    private String videoPath, coverPath, resolution;
    VideoOperator editor;
    private ImageItem videoInfo;
    private VideoCropSeekBar cropSeekBar;
    private View customActionBarView;
    private String cropPath;
    /**
     * Once a cut succeeds, this is true and getActivePath returns cropPath instead of videoPath.
     */
    private boolean cropped = false;
    /**
     * Milliseconds, as the 1000 ms lower limit with its one-second tip shows; replaced by the cut
     * length after a crop.
     */
    private long videoDuration;
    /**
     * Selected range in the same unit, written by the seek listener and RangeTask and reset to the
     * whole clip by resetCropRange.
     */
    long cropStart, cropEnd;
    AsyncTask<Object, Boolean, Object> cropTask;
    /**
     * Preview task started last; CropSeekListener checks it so a second task does not start while
     * it is running.
     */
    AsyncTask<Object, Boolean, Object> pendingTask = null;
    /**
     * Ranges waiting for a preview, drained down to the newest entry before each start.
     */
    Queue<AsyncTask<Object, Boolean, Object>> taskQueue = new LinkedList<AsyncTask<Object, Boolean, Object>>();


    private long progressDelay = 100;
    private static final int MSG_SET_PROGRESS = 0X20002;
    private static final int MSG_ACTION_OPENACTIVITY = 0X10002;
    private static final int MSG_CROP_SET_TIPS_GONE = 0X10001;
    /**
     * Start of the last range set by onSeekEnd, -1 until then; sought to again after playback
     * resumes.
     */
    long seekPosition = -1;
    /**
     * Set on player resume so that the next mode switch seeks back to seekPosition once.
     */
    private boolean resumeSeek = false;

    /**
     * MSG_SET_PROGRESS reposts itself every progressDelay ms, so it repeats until the player
     * listener removes it.
     */
    @SuppressLint("HandlerLeak")
    private WeakOwnerHandler<ShareVideoCropActivity> handler = new WeakOwnerHandler<ShareVideoCropActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CROP_SET_TIPS_GONE:
                    showCropTips(false, "");
                    break;
                case MSG_ACTION_OPENACTIVITY:
                    ShareVideoCropActivity.this.openFilterActivity();
                    break;
                case MSG_SET_PROGRESS: {
                    // Without a player nothing is updated, but the loop still reposts below.
                    if (VideoOperateMgr.getInstance().getPlayer() != null) {
                        long progress = VideoOperateMgr.getInstance().getPlayer().getDuration();
                        VLog.v("ShareVideoCropActivity", "curPlayProgress " + progress);
                        cropSeekBar.setProgress(progress);
                    }
                    handler.sendEmptyMessageDelayed(MSG_SET_PROGRESS, progressDelay);
                    break;
                }
            }
        }
    };

    /**
     * Returns early while a task has next disabled. From the phone-upload path it looks up the
     * media record and resolution, falling back to 1920x1080, then calls onFilePrepared; otherwise
     * it opens the filter screen directly.
     */
    private void continueToFilter() {
        if (!nextButton.isEnabled()) return;
        VideoOperateMgr.getInstance().stop(videoView, false);
        if (fromExposureSelect) {
            videoInfo = AppServices.getInstance().mediaScanManager.imageDao.queryByPath(videoPath, true);

            // A deleted record is treated the same as a missing one.
            if (videoInfo == null || videoInfo.isDeleted) videoInfo = null;
            String tmpRes = VideoOperator.getVideoResolution(videoPath, "1920x1080");
            String realRes = tmpRes != null ? tmpRes : "1920x1080";
            onFilePrepared(getActivePath(), realRes);
        } else {
            openFilterActivity();
        }

    }

    /**
     * null hides the still image so the video underneath shows.
     */
    void setFrameBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            this.frameImage.setVisibility(View.GONE);
        } else {
            this.frameImage.setVisibility(View.VISIBLE);
            this.frameImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Only the first entry of each list is used; without both a path and a duration nothing else
     * is set and the range stays 0..0.
     */
    private void readIntentExtras(Bundle savedInstanceState) {
        String[] allResList = null;
        long[] allDurationList = null;
        String[] allResolutionList = null;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            allResList = bundle.getStringArray("all_res_list");
            allDurationList = getIntent().getLongArrayExtra("all_duration_list");
            allResolutionList = getIntent().getStringArrayExtra("all_relution_list");
            fromExposureSelect = bundle.getBoolean("is_from_SharingExposureSelectActivity", false);
            fromPlayback = bundle.getBoolean("is_from_playback", false);
            shareVideo = bundle.getBoolean("extra_video_share", false);
        }
        if (allResList != null && allResList.length > 0 && allDurationList != null && allDurationList.length > 0) {
            this.videoPath = allResList[0];
            this.videoDuration = allDurationList[0];
            if (allResolutionList != null && allResolutionList.length > 0) {
                this.resolution = allResolutionList[0];
            } else {
                // No resolution was passed in, so it is read from the file with 1920x1080 as the
                // default.
                this.resolution = VideoOperator.getVideoResolution(videoPath, "1920x1080");
            }
            VLog.v("ShareVideoCropActivity", "resolution=" + resolution + ",cvideoDuration=" + videoDuration);
            resolutionLevel = VideoOperator.getResolutionLevel(resolution);

            resetCropRange();

            //如果是上传到分享，则强制保证画质
            if (fromExposureSelect) {
                keepQuality = true;
            }
        }

    }

    /**
     * Extracts a first-frame cover at frame size in the background. On the main thread it then
     * sets the bar source, plays with that cover when extraction returned 0, and loads thumbnails
     * unless the run was cancelled.
     */
    private void prepareVideoPreview(final String selectVideo) {
        AsyncTask<Object, Boolean, Integer> task = new AsyncTask<Object, Boolean, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                int ret = 0;
                if (cancelled) {
                    // -5 marks a cancelled run, and onPostExecute skips thumbnail loading for it.
                    ret = -5;
                } else {
                    //生成预览封面图
                    coverPath = VideoOperator.getTempCoverPath(selectVideo);
                    ret = VideoOperator.extractThumbWithSize(selectVideo, coverPath, frameLayoutParams.width,
                            frameLayoutParams.height, 0);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Next is re-enabled even when cover extraction failed.
                nextButton.setEnabled(true);
                cropSeekBar.setVideoSource(selectVideo, videoDuration);
                if (result == 0) {
                    VideoOperateMgr.getInstance().play(videoView, "file://" + selectVideo,
                            resolutionLevel, false, videoDuration, coverPath, null, frameLayoutParams.width,
                            frameLayoutParams.height);
                }
                if (result != -5) {
                    loadThumbnails(selectVideo);
                }
            }
        };
        SystemUtils.asyncTaskExec(task);
    }

    private void onFilePrepared(String selectVideo, String realRes) {
    }

    /**
     * Showing a tip also schedules MSG_CROP_SET_TIPS_GONE to hide it 3000 ms later.
     */
    private void showCropTips(boolean enabled, String tips) {
        if (!enabled) {
            cropTipsText.setVisibility(View.GONE);
        } else {
            handler.sendEmptyMessageDelayed(MSG_CROP_SET_TIPS_GONE, 3000);
            cropTipsText.setVisibility(View.VISIBLE);
            cropTipsText.setText(tips);
        }
    }

    /**
     * At most 20000 ms from the phone-upload path or 90999 otherwise, and at least 1000; e.g.
     * 0..25000 from upload exceeds 20000, shows the 20-second tip and returns false.
     */
    private boolean isDurationValid(long cropStart, long cropEnd) {
        if (cropEnd - cropStart > (fromExposureSelect ? 20000 : 90999)) {
            //超过最长录制时间
            showCropTips(true, fromExposureSelect ? MessageFormat.format(getString(R.string.share_video_report_crop_tips),
                    20) :
                    MessageFormat.format(getString(R.string.report_video_time_too_long), 90));
            return false;
        } else if (cropEnd - cropStart < 1000) {
            showCropTips(true, MessageFormat.format(getString(R.string.share_video_time_too_short2), 1));
            return false;
        }
        return true;
    }

    /**
     * Path used by the player and the preview tasks: the cut file once a crop succeeded, else the
     * source.
     */
    final String getActivePath() {
        return cropped ? cropPath : videoPath;
    }

    /**
     * Requests bar thumbnails asynchronously, with videoDuration / 10000 as the first argument
     * (30000 gives 3.0). Events feed the bar, finish unlocks seeking, and both finish and error
     * end the waiting state and, from upload, enable next.
     */
    private void loadThumbnails(final String videoPath) {
        editor.getVideoThumbAsync(videoDuration / 10000.0f, videoPath, null, new StatsReporter() {
            @Override
            public void onProgress(String taskPath, int state, long total, long current, Object data) {

            }

            @Override
            public void onFinish(String thumbPath) {
                // Views are updated through runOnUiThread so this callback works from whichever
                // thread calls it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finishing) {
                            cropSeekBar.setSeekEnable(true);
                            cropSeekBar.setWaiting(false);
                        }
                        if (fromExposureSelect) {
                            nextButton.setEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onEvent(String ret, int retCode, Object data) {
                if (finishing) return;
                if (data == null) return;
                // An event may carry a path, one bitmap or a list of bitmaps; null and other types
                // are ignored.
                if (data instanceof String) {
                    cropSeekBar.setThumbnailPath((String) data);
                } else if (data instanceof Bitmap) {
                    cropSeekBar.addThumbnail((Bitmap) data);
                } else if (data instanceof List) {
                    VLog.v("ShareVideoCropActivity", "get bitmap list");
                    for (Bitmap tmep : (ArrayList<Bitmap>) data) {
                        cropSeekBar.addThumbnail(tmep);
                    }

                }
            }

            @Override
            public void onRecord(String arg0, String arg1, String videoCoverPath) {
            }

            @Override
            public boolean isEnabled() {
                return cancelled;
            }

            @Override
            public void onPause(String thumbPath) {

            }

            @Override
            public void onError(String thumbPath) {
                if (!finishing) {
                    cropSeekBar.setWaiting(false);
                }
                if (fromExposureSelect) {
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void onStart(String thumbPath) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finishing) {
                            cropSeekBar.clearThumbnails();
                            // When thumbnail loading starts, the range falls back to the whole clip
                            // to match the cleared bar.
                            resetCropRange();
                            cropSeekBar.getCropThumbnailView().removeAllViews();
                        }
                    }
                });
            }
        });
    }

    /**
     * Must run after readIntentExtras because it needs videoPath to find the temp folder to
     * delete.
     */
    private void initBasicViews() {
        this.actionBar = this.getSupportActionBar();
        this.editor = AppServices.getInstance().videoOperator;
        if (AppServices.getInstance().mediaScanManager.thumbnailer != null) {
            AppServices.getInstance().mediaScanManager.thumbnailer.stop();
        }
        editor.deleteTempFolder(VideoOperator.getTempDir(videoPath));
        // 界面控件点击监听器
        nextButton = this.findViewById(R.id.share_video_next);
        nextButton.setOnClickListener(this);
        cropTipsText = findViewById(R.id.share_video_crop_tips_text);
    }

    /**
     * 视频质量相关View初始化
     */
    private void initQualityViews() {
        qualitySettingLayout = this.findViewById(R.id.quality_setting_ly);
        qualityStatusIcon = (ImageView) this.findViewById(R.id.quality_setting_status_iv);
        qualityStatusText = (TextView) this.findViewById(R.id.quality_setting_status_text);
        this.qualityStatusIcon.setOnClickListener(this);

        //手机上传的时候，直接隐藏控制，同时设置内容为20s
        if (fromExposureSelect) {
            this.qualityStatusIcon.setVisibility(View.GONE);
            this.qualityStatusText.setTextColor(this.getResources().getColor(R.color.gray_80));
            this.qualityStatusText.setText(MessageFormat.format(
                    this.getResources().getString(R.string.share_video_report_crop_tips),
                    20));
        } else {
            // INVISIBLE keeps the layout's space even when the setting is hidden for lower
            // resolutions.
            qualitySettingLayout.setVisibility(isHighResolution() ? View.VISIBLE : View.INVISIBLE);
        }

    }

    private void initSeekBar() {
        this.cropSeekBar = findViewById(R.id.videoCropSeekBar);
        // Must run before initPreview and updateQualityView-driven tasks touch cropSeekBar.
        cropSeekBar.setSeekListener(new CropSeekListener(this));
    }

    private void initVideoPlayer() {
        //显示区域宽为屏幕短边，高按16:9计算
        this.videoFrame = (FrameLayout) this.findViewById(R.id.shareVideoLy);
        this.frameLayoutParams = this.videoFrame.getLayoutParams();
        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(this);
        // The width is the shorter screen side, e.g. 1080x2340 gives width 1080 and height
        // 1080*9/16 = 607 with integer division.
        frameLayoutParams.width = Math.min(metrics.widthPixels, metrics.heightPixels);
        frameLayoutParams.height = frameLayoutParams.width * 9 / 16;
        this.videoFrame.setLayoutParams(frameLayoutParams);
        this.frameImage = (ImageView) this.findViewById(R.id.real_video_frame_img);
        this.videoView = (VVideoView) this.findViewById(R.id.share_video_crop_view);
        videoView.setCoverImage(R.drawable.background_share_video);
        VideoOperateMgr.getInstance().addOperateBean(this, videoView);
        VideoOperateMgr.getInstance().play(videoView, "file://" + getActivePath(), resolutionLevel,
                false, videoDuration, coverPath, null, frameLayoutParams.width,
                frameLayoutParams.height);
        videoView.setSupportPause(true);
        videoView.setSupportFullPlay(false);
        videoView.setSurfaceViewEnable(true);
        videoView.setIsSupportSeekBar(false);
        videoView.setSupportSport(false);
        videoView.setSupportShowOsd(false);

        // Player callbacks control the progress loop: reset stops it, a switch restarts it, and
        // resume pins the bar and arms resumeSeek.
        VideoOperateMgr.getInstance().registerListener(this, new PlayerOperateListener() {
            @Override
            public void onJump(Activity activity, VVideoView view, String path) {

            }

            @Override
            public void onModeReset(Activity activity, VVideoView view, String path) {
                handler.removeMessages(MSG_SET_PROGRESS);
            }

            @Override
            public void onModeSwitch(Activity activity, VVideoView view, String path, boolean isSwitch) {
                handler.removeMessages(MSG_SET_PROGRESS);
                handler.sendEmptyMessage(MSG_SET_PROGRESS);
                // Seeks back only when the switch follows a resume and a range was chosen;
                // resumeSeek is cleared either way.
                if (isSwitch && resumeSeek && seekPosition != -1) {
                    VideoOperateMgr.getInstance().getPlayer().seekTo(seekPosition);
                }
                resumeSeek = false;
            }

            @Override
            public void onResume(Activity activity, VVideoView view, String path) {
                handler.removeMessages(MSG_SET_PROGRESS);
                cropSeekBar.setProgress(Integer.MAX_VALUE);
                resumeSeek = true;
            }
        });

    }

    /**
     * Same limits as isDurationValid but applied to the whole clip; returns true, after showing a
     * tip, when it is out of range.
     */
    private boolean isDurationTooLong() {
        if (videoDuration >
                (fromExposureSelect ? 20000 :
                        90999)) {
            //超过最长录制时间
            showCropTips(true, fromExposureSelect ? MessageFormat.format(getString(R.string.share_video_report_crop_tips),
                    20) :
                    MessageFormat.format(getString(R.string.report_video_time_too_long), 90));
            return true;
        } else if (videoDuration < 1000) {
            showCropTips(true, MessageFormat.format(getString(R.string.share_video_time_too_short2), 1));
            return true;
        }
        return false;
    }

    private boolean isHighResolution() {
        return resolutionLevel >= 4;
    }

    private void resetCropRange() {
        setCropStart(0);
        setCropEnd(videoDuration);
    }

    /**
     * Passes the source and cut paths, current duration and flags to the filter screen and closes
     * this one; after a crop, videoDuration and coverPath describe the cut file.
     */
    private void openFilterActivity() {
        cropSeekBar.setWaiting(false);
        handler.removeMessages(MSG_ACTION_OPENACTIVITY);
        // Watermark support is judged from the source file, not the cut file.
        supportWatermark = SportHandHelper.getDataTypeOfFile(videoPath) >= 0;
        Intent intent = new Intent(this, ShareVideoFilterActivity.class);
        intent.putExtra("extra_video_cover", coverPath);
        intent.putExtra("share_filter_videopath", videoPath);
        intent.putExtra("share_filter_crop_videopath", cropPath);
        intent.putExtra("extra_video_duration", videoDuration);
        intent.putExtra("extra_video_resolution", resolution);
        intent.putExtra("extra_video_iskeepquality", keepQuality);
        intent.putExtra("extra_video_support_watermark", supportWatermark);
        intent.putExtra("extra_video_iscrop", cropped);
        intent.putExtra("extra_video_share", shareVideo);
        intent.putExtra("extra_is_from_playback", fromPlayback);
        startActivity(intent);
        this.finish();
    }

    /**
     * The dialog is created on first toggle, so only toggles show it.
     */
    private void toggleQuality() {
        if (qualityDialog == null) qualityDialog = new ToastDialog(this);
        keepQuality = !keepQuality;
        updateQualityView();
    }

    private void updateQualityView() {
        if (keepQuality) {
            qualityStatusIcon.setImageResource(R.drawable.content_icon_sel_picture);
            qualityStatusText.setTextColor(this.getResources().getColor(R.color.white_full));
            // Without a dialog, as in the call from onCreate, only the icon and text change.
            if (qualityDialog == null) return;
            qualityDialog.setIconResource(R.drawable.content_icon_sel_picture);
            qualityDialog.setMessage(
                    this.getString(R.string.share_video_filtered_onpen_quality_text));
        } else {
            qualityStatusIcon.setImageResource(R.drawable.content_icon_nor_picture);
            qualityStatusText.setTextColor(this.getResources().getColor(R.color.gray_80));
            if (qualityDialog == null) return;
            qualityDialog.setIconResource(R.drawable.content_icon_nor_picture_show);
            qualityDialog.setMessage(
                    this.getString(R.string.share_video_filtered_close_quality_text));
        }
        this.qualityDialog.dismissAfter(1);
    }

    /**
     * Locks next and seeking and stops any running conversion; finish and error both go on to
     * prepare the preview unless cancelled, so a failed stop still loads the screen.
     */
    private void initPreview() {
        nextButton.setEnabled(false);
        cropSeekBar.setSeekEnable(false);
        editor.stopConvertAsync(new StatsReporter() {
            @Override
            public void onProgress(String taskPath, int state, long total, long current, Object data) {

            }

            @Override
            public void onFinish(String ret) {
                if (!cancelled) {
                    prepareVideoPreview(videoPath);
                }
            }

            @Override
            public void onEvent(String ret, int retCode, Object data) {

            }

            @Override
            public void onRecord(String arg0, String arg1, String videoCoverPath) {
            }

            @Override
            public boolean isEnabled() {
                return cancelled;
            }

            @Override
            public void onPause(String thumbPath) {

            }

            @Override
            public void onError(String thumbPath) {
                if (!cancelled) {
                    prepareVideoPreview(videoPath);
                }
            }

            @Override
            public void onStart(String thumbPath) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.share_video_back_ly) {
            this.finish();
        } else if (id == R.id.share_video_next) {
            VLog.v("ShareVideoCropActivity", "share_video_next onclick");
            if (videoUnusual) {
                ToastUtils.showLong(R.string.video_unusual_text);
            } else if (cropEnd - cropStart != videoDuration) {
                requestCrop(cropStart, cropEnd, videoDuration);
            } else {
                if (isDurationTooLong()) return;
                continueToFilter();
            }
        } else if (id == R.id.quality_setting_status_iv) {
            this.toggleQuality();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_video_crop_activity);
        ImmersiveHelper.applyImmersive(this,getResources().getColor(R.color.color_black_1a1c1e));
        // Intent data comes first because the setup steps below read videoPath, videoDuration and
        // resolutionLevel.
        readIntentExtras(savedInstanceState);
        // When isNeedCreate is false, setup stops here and none of the views below are bound.
        if (!isNeedCreate) {
            return;
        }
        AppServices.getInstance().sportTrackManager.loadWatermarks();
        initBasicViews();
        updateActionBarMenu();
        initVideoPlayer();
        initSeekBar();
        initQualityViews();
        // Runs before any dialog exists, so only the icon and text reflect keepQuality.
        updateQualityView();
        initPreview();
        changeStatusBarColor(R.color.comm_bottom_menu_btn_bg_nor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (qualityDialog != null) {
            qualityDialog.dismiss();
            qualityDialog = null;
        }
        if (handler != null) {
            handler.cancelAll();
        }

        if (videoView != null) {
            videoView.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Captured here because isFinishing is only true once finish was called; thumbnail
        // callbacks read this flag.
        finishing = this.isFinishing();
        VideoOperateMgr.getInstance().onActivityPause(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoOperateMgr.getInstance().onActivityStart(this);
    }

    /**
     * Swaps the action bar for a custom layout with back and title, wires back to onClick and
     * hides the save control.
     */
    @Override
    public void updateActionBarMenu() {
        super.updateActionBarMenu();
        this.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.customActionBarView = this.getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
        TextView backTv = customActionBarView.findViewById(R.id.share_video_back_tv);
        backTv.setText(R.string.comm_btn_back);
        TextView editTitle = customActionBarView.findViewById(R.id.edit_title);
        editTitle.setText(R.string.player_title_crop);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        this.actionBar.setCustomView(customActionBarView, params);
        ViewParent parent = customActionBarView.getParent();
        if (parent instanceof Toolbar) {
            //去掉Toolbar默认的左右留白
            Toolbar toolbar = (Toolbar) parent;
            toolbar.setPadding(0, 0, 0, 0);//设置左右的padding为0
            toolbar.setContentInsetsAbsolute(0, 0); //设置左右的填充值
        }
        findViewById(R.id.share_video_back_ly).setOnClickListener(this);
        findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);

    }

    /**
     * Validates the range, puts the bar into its waiting state and stops playback, then stops any
     * conversion; both finish and error continue to performCrop, so the cut runs even if stopping
     * failed.
     */
    private void requestCrop(final long start, final long end, final long duration) {
        if (!isDurationValid(start, end)) return;
        cropTipsText.setVisibility(View.GONE);
        nextButton.setEnabled(false);
        cropSeekBar.setSeekEnable(false);
        cropSeekBar.setWaiting(true);
        VideoOperateMgr.getInstance().stop(videoView, false);
        editor.stopConvertAsync(new StatsReporter() {
            @Override
            public void onProgress(String taskPath, int state, long total, long current, Object data) {

            }

            @Override
            public void onFinish(String ret) {
                performCrop(start, end, duration);
            }

            @Override
            public void onEvent(String ret, int retCode, Object data) {

            }

            @Override
            public void onRecord(String arg0, String arg1, String videoCoverPath) {
            }

            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public void onPause(String thumbPath) {

            }

            @Override
            public void onError(String thumbPath) {
                performCrop(start, end, duration);
            }

            @Override
            public void onStart(String thumbPath) {

            }
        });
    }

    /**
     * Cuts the active file from start to end into a new file and makes its cover; for source files
     * with sport data outside the upload path it also analyses the cut.
     */
    private void performCrop(final long start, final long end, final long duration) {
        AsyncTask<Object, Boolean, Integer> task = new AsyncTask<Object, Boolean, Integer>() {
            String outputPath = "";

            @Override
            protected Integer doInBackground(Object... arg0) {
                outputPath = VideoOperator.getCropVideoTargetName(getActivePath(), start, end);
                int ret = VideoOperator.cutVideo(start, end, duration, getActivePath(), outputPath, true);
                // ret is overwritten by the cover extraction, so a failed cover also leads to the
                // failure toast.
                if (ret == 0) {
                    //生成裁剪后视频的封面图
                    coverPath = VideoOperator.getTempCoverPath(outputPath);
                    ret = VideoOperator.extractThumbWithSize(outputPath, coverPath, frameLayoutParams.width,
                            frameLayoutParams.height, 0);
                    VideoItem videoItem = new VideoItem(FileUtils.getFileName(outputPath), FileUtils.getFileUrlNoName(outputPath) + "/");
                    // The item's duration is the range length, e.g. 2000..12000 gives 10000.
                    videoItem.duration = end - start;
                    if (!fromExposureSelect && SportHandHelper.getDataTypeOfFile(videoPath) >= 0) {
                        SportHandlerMgr.analyseCropVideo(videoPath, outputPath, videoItem);
                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {
                VLog.v("ShareVideoCropActivity", "VedioCrop end: newPath:" + outputPath);
                nextButton.setEnabled(true);
                cropSeekBar.setWaiting(false);
                cropSeekBar.setSeekEnable(true);
                if (result == 0) {
                    cropped = true;
                    cropPath = outputPath;
                    // The cut file becomes the active one and its length the full duration, which
                    // the repeated click below relies on.
                    videoDuration = end - start;
                    VideoOperateMgr.getInstance().play(videoView, "file://" + cropPath, resolutionLevel,
                            false, videoDuration, coverPath, null, frameLayoutParams.width,
                            frameLayoutParams.height);
                    // Clicks next again to continue with the cut file.
                    nextButton.performClick();
                } else {
                    ToastUtils.showLong(R.string.share_video_opt_faild);
                }
            }

        };
        SystemUtils.asyncTaskExec(task);
    }

    /**
     * Called by the seek listener and RangeTask as well as resetCropRange.
     */
    public void setCropStart(long cropStart) {
        this.cropStart = cropStart;
    }

    public void setCropEnd(long cropEnd) {
        this.cropEnd = cropEnd;
    }

    /**
     * Also stops any frame extraction still running when the screen closes.
     */
    @Override
    public void finish() {
        super.finish();
        VideoOperator.stopExtractImgs();
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public boolean msgArrival(int msg, Object obj) {
        return false;
    }
}
