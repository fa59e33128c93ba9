/*
 * A video player frame. It inflates its layout and routes clicks on the surface, the full-screen
 * button, the load view, the pause button and the sport switch to a VideoOperateBean given through
 * setOperateBean. It also drives a control overlay (OSD) whose state is refreshed by handler
 * message 2 every refreshInterval ms; the overlay hides after more than 10 ticks without user
 * action, or on message 1. When sport is enabled and the bean has a sport URL, a load click first
 * analyses the sport data through a SportHandlerMgr and continues in PlayCallback and
 * PlayCacheUpdater; otherwise it calls the bean's onSportClick directly. Other setters toggle
 * sub-views and size the surface to the video's aspect ratio.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;

import app.player.AbsMediaPlayer;
import app.player.AbsMediaPlayer.PlayerState;
import app.operate.VideoOperateBean;
import sport.SportHandlerMgr;
import app.ui3.WeakOwnerHandler;

public class VVideoView extends FrameLayout implements View.OnClickListener {
    public LinearLayout surfaceParent;
    private TextView resolutionText;
    private TextView compressText;
    private TextView hdTipText;
    public RelativeLayout videoInfoLayout;
    // 视频播放
    public SurfaceView surfaceView;
    private View surfaceCover;
    /**
     * Whether surfaceView is currently a child of surfaceParent; it starts true because the
     * inflated layout places it there.
     */
    private boolean surfaceAttached = true;
    public VNetworkImageView coverImage;
    // 播放时间
    public TextView timeText;
    public ImageView fullButton;
    private View playCacheLayout;
    private CircleLoadPlayView playLoadView;
    private ProgressBar waitProgress;
    /**
     * Package-visible so PlayCacheUpdater can call onSportClick; null until setOperateBean, and
     * onClick does nothing while it is null.
     */
    VideoOperateBean operateBean;
    /**
     * Taken from the bean's manager in setOperateBean; it stays null if that manager is null.
     */
    private AbsMediaPlayer player;
    private View controlBar;
    private SeekBar seekBar;
    private ImageView pauseButton;
    public boolean sportMode;
    private boolean supportPause = true;
    private boolean supportFullPlay = true;
    private boolean supportStopResetCover = true;
    private boolean supportCacheProgress = false;
    /**
     * Delay in ms between message-2 ticks.
     */
    protected int refreshInterval = 500;
    /**
     * Message-2 ticks since the last user action; once it exceeds 10 the OSD hides. At 500 ms that
     * is about five seconds after a reset.
     */
    protected int refreshCount = 0;
    /**
     * True while the thumb is being dragged; refreshProgress returns early, so the refresh loop
     * pauses until onStopTrackingTouch restarts it.
     */
    protected boolean seeking = false;
    /**
     * Requested sport view size, kept so ensureSportView can apply it when the stub is inflated
     * later; zero means the layout size is kept.
     */
    private int sportWidth;
    private int sportHeight;
    /**
     * Package-visible so PlayCacheUpdater can show or hide it.
     */
    ImageView sportSwitch;
    /**
     * Last state returned by toggleVisibility; PlayCallback returns it to the sport analyser.
     */
    boolean sportSwitchOn = true;
    /**
     * Created on the first load click that has sport data, with the player current at that time;
     * cleared in release.
     */
    protected SportHandlerMgr sportController;
    private SportHandlerView sportView;
    private boolean supportSport = true;
    public boolean supportShowOsd = true;

    public VVideoView(Context context) {
        super(context);
        initViews(context);
    }

    public VVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * The finds must come first, because the setters below and updatePlayCacheView touch these
     * children. The call with -1 starts with the play/load view shown and the OSD hidden.
     */
    private void initViews(Context context) {
        FrameLayout.inflate(context, R.layout.widget_video_view_layout, this);
        surfaceParent = findViewById(R.id.surface_parent_layout);
        resolutionText = findViewById(R.id.resolution_text);
        compressText = findViewById(R.id.compress_text);
        hdTipText = findViewById(R.id.hdvideo_tip);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        surfaceView = findViewById(R.id.surface_view);
        surfaceCover = findViewById(R.id.surface_cover_view);
        coverImage = findViewById(R.id.cover_img);
        timeText = findViewById(R.id.time_text);
        fullButton = findViewById(R.id.full_btn);
        playCacheLayout = findViewById(R.id.play_cache_btn_layout);
        playLoadView = findViewById(R.id.paly_load_view);
        waitProgress = findViewById(R.id.wait_progress);
        controlBar = findViewById(R.id.controlbar_bottom);
        seekBar = findViewById(R.id.timeseek_bar);
        pauseButton = findViewById(R.id.pause);
        sportSwitch = findViewById(R.id.sport_data_switch);

        surfaceParent.setOnClickListener(this);
        fullButton.setOnClickListener(this);
        playLoadView.setOnClickListener(this);

        surfaceView.setBackgroundResource(R.drawable.comm_empty_inexist);

        // Re-applies the field defaults through the setters so the child visibilities match them.
        setSupportPause(supportPause);
        setSupportFullPlay(supportFullPlay);
        setSupportStopResetCover(supportStopResetCover);
        setSupportCacheProgress(supportCacheProgress);
        updatePlayCacheView(true, -1);
        bindListeners();
    }

    private void bindListeners() {
        pauseButton.setOnClickListener(this);
        sportSwitch.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag with the OSD showing restarts the hide countdown and pauses the sport
                // overlay.
                if (fromUser && VVideoView.this.isOsdShowing()) {
                    refreshCount = 0;
                    if (sportController != null) {
                        sportController.pause();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                refreshCount = 0;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // removeMessages followed by sendEmptyMessage restarts the tick loop with a single
                // pending message, then seeks the player and resyncs the sport overlay's progress.
                int progress = seekBar.getProgress();

                handler.removeMessages(2);
                handler.sendEmptyMessage(2);
                player.seekTo(progress);
                seeking = false;

                if (sportController != null) {
                    sportController.resetProgress();
                }
            }
        });
    }

    /*
     * 
     * @param vertiaclBleft 竖屏的播放按钮区域
     */
    private void handleLoadClick(final View vertiaclBleft) {
        if (supportSport && supportShowOsd && !StringUtils.isEmpty(operateBean.sportUrl)) {
            ensureSportView();
            if (sportController == null) {
                sportController = new SportHandlerMgr(sportView, null, operateBean.manager.getPlayer());
            }
            // The analysis result arrives in PlayCallback, which posts the onSportClick call and
            // the switch visibility back to the app handler.
            sportController.setPreview(sportMode);
            sportController.analyseVideoData(operateBean.videoUrl, operateBean.sportUrl, operateBean.durationMs,
                    new PlayCallback(this, vertiaclBleft));
        } else {
            // Without sport data both the overlay and its switch are hidden before playback is
            // requested.
            if (sportView != null) {
                sportView.setVisibility(View.GONE);
            }
            sportSwitch.setVisibility(View.GONE);
            operateBean.onSportClick(vertiaclBleft, VVideoView.this);
        }
    }

    /**
     * Inflates the ViewStub only once, and applies the stored size only when both dimensions are
     * non-zero.
     */
    private void ensureSportView() {
        if (sportView == null) {
            ViewStub stubView = (ViewStub) findViewById(R.id.widget_sport_handle_view_id);
            stubView.inflate();
            sportView = (SportHandlerView)findViewById(R.id.sport_view_water_lay_id);
            if (sportHeight != 0 && sportWidth != 0) {
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) sportView
                        .getLayoutParams();
                params.height = sportHeight;
                params.width = sportWidth;
                sportView.setLayoutParams(params);
                sportView.setFixationView(true);
            }
        }
    }

    /**
     * Removing message 2 ends the refresh loop; showOsd starts it again.
     */
    public void hideOsd() {
        findViewById(R.id.control_osd).setVisibility(View.GONE);
        if (handler != null) {
            handler.removeMessages(2);
        }
    }

    /**
     * The pause icon shows while prepared or playing, and the play icon for idle, paused, ended or
     * error; any other state leaves the button as it is.
     */
    public void updatePlayerStatus(PlayerState playerStatus) {
        Log.v("VVideoView", "playerStatus:" + playerStatus);
        if (playerStatus == PlayerState.PLAYER_IDLE) {
            pauseButton.setEnabled(true);
            pauseButton.setImageResource(getPlayBtnPlayId());
        } else if (playerStatus == PlayerState.PLAYER_PREPARED || playerStatus == PlayerState.PLAYER_PLAYING) {
            pauseButton.setEnabled(true);
            pauseButton.setImageResource(getPlayBtnPauseId());
        } else if (playerStatus == PlayerState.PLAYER_PAUSE || playerStatus == PlayerState.PLAYER_END
                || playerStatus == PlayerState.PLAYER_ERR) {
            pauseButton.setEnabled(true);
            pauseButton.setImageResource(getPlayBtnPlayId());
        }
    }

    /**
     * A progress of -1 shows the resume/play view and hides the OSD. Any other value is loading
     * progress, shown in playLoadView when supportCacheProgress is set and as the plain spinner
     * otherwise.
     */
    public void updatePlayCacheView(boolean needShow, int progress) {
        VLog.v("VVideoView", "updatePlayCacheView:" + needShow + " " + progress);
        if (needShow) {
            playCacheLayout.setVisibility(View.VISIBLE);
            if (progress == -1) {
                playLoadView.setResume();
                playLoadView.setVisibility(View.VISIBLE);
                waitProgress.setVisibility(View.GONE);
                hideOsd();
            } else {
                playLoadView.setLoadProgress(progress);
                if (supportCacheProgress) {
                    playLoadView.setVisibility(View.VISIBLE);
                    waitProgress.setVisibility(View.GONE);
                } else {
                    playLoadView.setVisibility(View.GONE);
                    waitProgress.setVisibility(View.VISIBLE);
                }
            }
        } else {
            playCacheLayout.setVisibility(View.GONE);
        }
    }

    public boolean isOsdShowing() {
        return findViewById(R.id.control_osd).getVisibility() == View.VISIBLE;
    }

    /**
     * The sport overlay is reset to time 0 before release; cancelAll drops pending messages so no
     * tick runs afterwards.
     */
    public void release() {
        if (sportController != null) {
            sportController.resetWithTime(0);
            sportController.release();
            sportController = null;
        }
        handler.cancelAll();
    }

    /**
     * Posts the next tick before updating, so the loop continues each interval. The progress shown
     * is the current position capped at the duration.
     */
    protected void refreshProgress() {
        if (seeking) {
            return;
        }
        handler.sendEmptyMessageDelayed(2, refreshInterval);
        if (player.getCurrentPosition() != seekBar.getMax()) {
            seekBar.setMax((int) player.getCurrentPosition());
        }
        long position = player.getDuration();
        if (position > player.getCurrentPosition()) {
            position = player.getCurrentPosition();
        }
        int progress = (int) position;
        seekBar.setProgress(progress);
    }

    /**
     * Message 1 hides the OSD. Message 2 is one refresh tick, which reposts itself only while the
     * OSD is showing.
     */
    private WeakOwnerHandler<VVideoView> handler = new WeakOwnerHandler<VVideoView>(VVideoView.this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    VVideoView.this.hideOsd();
                    break;
                case 2:
                    // Keeps at most one tick pending, even when showOsd or onStopTrackingTouch
                    // send one while another is queued.
                    handler.removeMessages(2);
                    refreshCount++;
                    // Returning without reposting ends the loop while the OSD is hidden.
                    if (!isOsdShowing()) {
                        return;
                    }
                    if (player != null) {
                        updatePlayerStatus(player.getState());
                    }
                    if (refreshCount > 10) {
                        VLog.v("VVideoView", "mRefreshCount hide OSD.");
                        hideOsd();
                        refreshCount = 0;
                    }
                    // While not playing, the loop keeps polling without touching the seek bar;
                    // while playing, refreshProgress posts the next tick, or stops the loop if
                    // seeking.
                    if (player == null || player.getState() != PlayerState.PLAYER_PLAYING) {
                        handler.sendEmptyMessageDelayed(2, refreshInterval);
                    } else {
                        refreshProgress();
                    }
                    break;
                default:
                    break;
            }
        };
    };

    public void showOsd() {
        findViewById(R.id.control_osd).setVisibility(View.VISIBLE);
        if (handler != null) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Protected so subclasses can supply their own play and pause icons.
     */
    protected int getPlayBtnPauseId() {
        return R.drawable.player_sel_pause;
    }

    protected int getPlayBtnPlayId() {
        return R.drawable.player_sel_play;
    }

    @Override
    public void onClick(View v) {
        // Any click restarts the hide countdown, even before the bean check.
        refreshCount = 0;
        if (operateBean == null) {
            return;
        }

        if (v.getId() == R.id.surface_parent_layout) {
            // Surface taps act only while the play/cache layout is hidden. Without OSD support a
            // tap calls onCloseClick if pausing is supported; otherwise it toggles the OSD.
            if (playCacheLayout.getVisibility() != View.VISIBLE
                    && playCacheLayout.getVisibility() != View.VISIBLE) {
                if (!supportShowOsd) {
                    if (supportPause) {
                        operateBean.onCloseClick(v, VVideoView.this);
                    }
                } else {
                    if (isOsdShowing()) {
                        hideOsd();
                    } else {
                        showOsd();
                    }
                }
            }
        } else if (v.getId() == R.id.full_btn) {
            // The current sport flag is pushed to the bean before the play request.
            operateBean.setNeedSport(supportSport);
            operateBean.onPlayClick(v, VVideoView.this);
        } else if (v.getId() == R.id.paly_load_view) {
            // Clicks are ignored while the wait spinner is visible.
            if (waitProgress.getVisibility() != View.VISIBLE) {
                handleLoadClick(v);
            }
        } else if (v.getId() == R.id.pause) {
            // Calls stop() while playing and pause() while paused; other states are ignored.
            if (player.getState() == PlayerState.PLAYER_PLAYING) {
                player.stop();
            } else if (player.getState() == PlayerState.PLAYER_PAUSE) {
                player.pause();
            }
        } else if (v.getId() == R.id.sport_data_switch) {
            // Has an effect only after a load click has created the controller; the icon follows
            // the state that toggleVisibility returns.
            if (sportController != null) {
                sportSwitchOn = sportController.toggleVisibility();
                sportSwitch.setImageResource(sportSwitchOn ? R.drawable.btn_player_sr_review_open: R.drawable.btn_player_sr_review_close);
            } 
        }
    }

    public void setCompressTvTitle(String title) {
        // The text is stored only when non-empty, but the label is set INVISIBLE in both branches.
        if (!StringUtils.isEmpty(title)) {
            compressText.setVisibility(View.INVISIBLE);
            compressText.setText(title);
        } else {
            compressText.setVisibility(View.INVISIBLE);
        }
    }

    public void setCoverImage(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        coverImage.setImageBitmap(bitmap);
    }

    public void setHdVideoPlayTipVisiable(boolean isVisable) {
        hdTipText.setVisibility(View.INVISIBLE);
    }

    // 是否支持传感器的运动轨迹
    public void setIsSuportSportView(boolean isSupport) {
        sportSwitch.setVisibility(isSupport ? View.VISIBLE : View.GONE);
    }

    public void setIsSupportSeekBar(boolean isSupport) {
        controlBar.setVisibility(isSupport ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The bean must be non-null; its autoPlay takes the current supportStopResetCover value.
     */
    public void setOperateBean(VideoOperateBean bean) {
        operateBean = bean;
        operateBean.autoPlay = supportStopResetCover;
        if (operateBean.manager != null) {
            player = operateBean.manager.getPlayer();
        }
    }

    public void setResolutionTitle(String title) {
        if (!StringUtils.isEmpty(title)) {
            resolutionText.setVisibility(View.INVISIBLE);
            resolutionText.setText(title);
        } else {
            resolutionText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The size is applied now if the sport view is already inflated; otherwise ensureSportView
     * applies it on inflation.
     */
    public void setSportViewLayout(int width, int height) {
        sportWidth = width;
        sportHeight = height;
        if (sportView != null) {
            android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) sportView
                    .getLayoutParams();
            params.height = sportHeight;
            params.width = sportWidth;
            sportView.setLayoutParams(params);
            sportView.setFixationView(true);
        }
    }

    /**
     * Chooses which of the two progress views shows loading; updatePlayCacheView reads the same
     * flag.
     */
    public void setSupportCacheProgress(boolean support) {
        supportCacheProgress = support;
        if (supportCacheProgress) {
            playLoadView.setVisibility(View.VISIBLE);
            waitProgress.setVisibility(View.GONE);
        } else {
            playLoadView.setVisibility(View.GONE);
            waitProgress.setVisibility(View.VISIBLE);
        }
    }

    public void setSupportFullPlay(boolean support) {
        supportFullPlay = support;
        findViewById(R.id.full_btn).setVisibility(supportFullPlay ? View.VISIBLE : View.GONE);
    }

    public void setSupportPause(boolean support) {
        supportPause = support;
    }

    public void setSupportShowOsd(boolean support) {
        supportShowOsd = support;
    }

    public void setSupportSport(boolean support) {
        supportSport = support;
        if (operateBean != null) {
            operateBean.setNeedSport(supportSport);
        }
    }

    public void setSupportStopResetCover(boolean support) {
        supportStopResetCover = support;
        if (operateBean != null) {
            operateBean.autoPlay = supportStopResetCover;
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void setSurfaceParams(int videoWidth, int videoHeight) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewHeight == 0 || videoHeight == 0) {
            return;
        }
        float actualRatio = viewWidth / (float) viewHeight;
        float videoRatio = videoWidth / (float) videoHeight;
        android.view.ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (actualRatio > videoRatio) {
            params.width = (int) (viewHeight * videoRatio);
            params.height = viewHeight;
        } else {
            params.width = viewWidth;
            if (actualRatio < videoRatio) {
                params.height = (int) (viewWidth / videoRatio);
            } else {
                params.height = viewHeight;
            }
        }
        surfaceView.setLayoutParams(params);
    }

    public void setSurfaceViewEnable(boolean enable) {
        // Locking on surfaceView makes the attached check and the add or remove one step. Index 0
        // keeps the surface beneath its siblings, and the cover is shown whenever the surface is
        // detached.
        synchronized (surfaceView) {
            if (enable) {
                if (!surfaceAttached) {
                    surfaceParent.addView(surfaceView, 0);
                    surfaceAttached = true;
                }
            } else {
                if (surfaceAttached) {
                    surfaceParent.removeView(surfaceView);
                    surfaceAttached = false;
                }
            }
            surfaceCover.setVisibility(enable ? View.GONE : View.VISIBLE);
        }
    }

    public void setvideoInfoLayoutVisiable(boolean isVisable) {
        videoInfoLayout.setVisibility(isVisable ? View.VISIBLE : View.INVISIBLE);
    }

}
