/*
 * Plays a live stream. A GSYSurfaceView inside the inflated layout reports its Surface here, and
 * openVideo builds a LiveVideoPlayer bound to that surface and the stored URL. The player calls
 * back into this view, which records the state in mPlayState, forwards the event to the matching
 * external listener if one is set, and toggles the loading spinner and error button. Callers must
 * set a data source and have a surface before start, and call resetListener and release or destroy
 * when done.
 */
package com.lornenex.app.lib.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.shuyu.gsyvideoplayer.render.view.GSYSurfaceView;
import com.shuyu.gsyvideoplayer.render.view.listener.IGSYSurfaceListener;
import com.shuyu.gsyvideoplayer.utils.MeasureHelper;
import com.lornenex.app.lib.player.R;
import com.lornenex.app.lib.player.live.IUcamMediaPlayer;
import com.lornenex.app.lib.player.live.LiveVideoPlayer;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Objects;

/**
 * 直播播放使用
 */
public class YQLiveVideoView extends FrameLayout implements IUcamMediaPlayer.OnPreparingListener,
        IUcamMediaPlayer.OnPreparedListener, IUcamMediaPlayer.OnPlayingListener, IUcamMediaPlayer.OnErrorListener,
        IUcamMediaPlayer.OnStopListener, IGSYSurfaceListener, MeasureHelper.MeasureFormVideoParamsListener {
    private static final String TAG = YQLiveVideoView.class.getSimpleName();
    private LiveVideoPlayer mVideoPlayer = null;

    /**
     * Values held in mPlayState, written by the player callbacks and by stop and release.
     */
    private final int STATE_NONE = 0;
    private final int STATE_PREPARING = 1;
    private final int STATE_PREPARED = 2;
    private final int STATE_PLAYING = 3;
    private final int STATE_STOPPED = 4;
    private final int STATE_ERROR = 5;
    private int mPlayState = STATE_NONE;

    private String mDataSource = null;
    /**
     * Tracks the surface view: set on creation and size change, cleared on destruction;
     * createPlayer refuses to run while it is null.
     */
    private Surface mSurface = null;

    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    /**
     * Each is optional; the callbacks below update state first and forward only when the matching
     * listener is set.
     */
    private IUcamMediaPlayer.OnPreparingListener mOnPreparingListener;
    private IUcamMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IUcamMediaPlayer.OnPlayingListener mOnPlayingListener;
    private IUcamMediaPlayer.OnErrorListener mOnErrorListener;
    private IUcamMediaPlayer.OnStopListener mOnStopListener;
    private ProgressBar mLoadingView;
    private AppCompatImageView mBtnPlayError;
    private Disposable mDisposable;

    public YQLiveVideoView(Context context) {
        this(context, null);
    }

    public YQLiveVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YQLiveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public YQLiveVideoView(Context context, AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private LiveVideoPlayer createPlayer() {
        // Both checks throw NullPointerException with their message, so calling before
        // setDataSource or before the surface exists fails here.
        Objects.requireNonNull(mDataSource, "url must be not null,use setDatasource(url).");
        Objects.requireNonNull(mSurface, "Surface must bu init");
        LiveVideoPlayer mediaPlayer = new LiveVideoPlayer(getContext());
        mediaPlayer.setDataSource(mDataSource);
        mediaPlayer.setSurface(mSurface);
        mediaPlayer.setOnPreparingListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnPlayingListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnStopListener(this);
        return mediaPlayer;
    }

    private void initView(Context context) {
        Objects.requireNonNull(context, "context must be not null");
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        // The loading, error-button and surface-container lookups below depend on ids in this
        // layout.
        inflate(context, R.layout.live_video_layout, this);
        ViewGroup playerGroup = findViewById(R.id.surface_container);
        mLoadingView = findViewById(R.id.video_progress);
        mBtnPlayError = findViewById(R.id.btn_play_error);
        GSYSurfaceView surfaceView = new GSYSurfaceView(context);
        surfaceView.setIGSYSurfaceListener(this);
        surfaceView.setVideoParamsListener(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        playerGroup.addView(surfaceView, layoutParams);

        // A retry tap goes through start, which rebuilds the player from the stored URL.
        mBtnPlayError.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
    }

    @Override
    public int getCurrentVideoHeight() {
        // A fixed 1080 height and 1920 width are what the surface view reads through the params
        // listener and what LivePlayer's isVerticalVideo sees, whatever the stream's real size.
        return 1080;
    }

    @Override
    public int getCurrentVideoWidth() {
        return 1920;
    }

    @Override
    public int getVideoSarDen() {
        return 0;
    }

    @Override
    public int getVideoSarNum() {
        return 0;
    }

    public void destroy() {
        // Clears the URL as well, so a later start fails in createPlayer until setDataSource is
        // called again; with no player it changes nothing, the URL included.
        if(mVideoPlayer != null) {
            mVideoPlayer.release();
            mPlayState = STATE_NONE;
            mDataSource = null;
        }
    }

    public String getDataSource() {
        return mDataSource;
    }

    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    public void hideLoading() {
        // INVISIBLE rather than GONE keeps the spinner's layout space, and showLoading only reacts
        // to INVISIBLE, so it can bring the spinner back.
        if(mLoadingView.getVisibility() == VISIBLE) {
            mLoadingView.setVisibility(INVISIBLE);
        }
    }

    public boolean isPlaying() {
        // Preparing and prepared count as playing, so this is true from the first preparing
        // callback until a stop, error or release.
        return mPlayState == STATE_PLAYING || mPlayState == STATE_PREPARING || mPlayState == STATE_PREPARED;
    }

    @Override
    public void onError(int what, int extra, String message) {
        // The spinner is hidden and the error button shown with the library's error selector,
        // giving the user a retry.
        mPlayState = STATE_ERROR;
        hideLoading();
        mBtnPlayError.setImageResource(com.shuyu.gsyvideoplayer.R.drawable.video_click_error_selector);
        mBtnPlayError.setVisibility(VISIBLE);
        if(mOnErrorListener != null) {
            mOnErrorListener.onError(what, extra, message);
        }
    }

    @Override
    public void onPlayStop() {
        mPlayState = STATE_STOPPED;
        if(mOnStopListener != null) {
            mOnStopListener.onPlayStop();
        }
    }

    @Override
    public void onPlaying() {
        mPlayState = STATE_PLAYING;
        if(mOnPlayingListener != null) {
            mOnPlayingListener.onPlaying();
        }
        hideLoading();
    }

    @Override
    public void onPrepared() {
        mPlayState = STATE_PREPARED;
        if(mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared();
        }
    }

    @Override
    public void onPreparing() {
        mPlayState = STATE_PREPARING;
        if(mOnPreparingListener != null) {
            mOnPreparingListener.onPreparing();
        }
        // The spinner appears when preparing begins and is hidden again in onPlaying or onError.
        showLoading();
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        mSurface = surface;
    }

    @Override
    public boolean onSurfaceDestroyed(Surface surface) {
        // With the surface cleared, a later openVideo throws until a new surface arrives.
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mSurface = surface;
    }

    @Override
    public void onSurfaceUpdated(Surface surface) {

    }

    public void openVideo() {
        // Any current player is stopped and then released, which resets mPlayState to STATE_NONE,
        // before a fresh player is built.
        stop();
        release();
        mVideoPlayer = createPlayer();
        Objects.requireNonNull(mDataSource, "url must be not null,use setDatasource(url).");
        if(mPlayState == STATE_PREPARING || mPlayState == STATE_PREPARED) {
            return;
        }
        LiveVideoPlayer player = mVideoPlayer;
        player.start();
        showLoading();
    }

    public void release() {
        if(mVideoPlayer != null) {
            mVideoPlayer.release();
            mPlayState = STATE_NONE;
            mVideoPlayer = null;
        }
    }

    /**
     * Drops every external listener and disposes the held subscription if there is one, so later
     * player events update this view but reach no caller.
     */
    public void resetListener() {
        mOnPlayingListener = null;
        mOnPreparingListener = null;
        mOnPreparedListener = null;
        mOnErrorListener = null;
        mOnStopListener = null;
        if(mDisposable != null) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    public void setDataSource(String url) {
        mDataSource = url;
    }

    public void setOnErrorListener(IUcamMediaPlayer.OnErrorListener mOnErrorListener) {
        this.mOnErrorListener = mOnErrorListener;
    }

    public void setOnPlayingListener(IUcamMediaPlayer.OnPlayingListener mOnPlayingListener) {
        this.mOnPlayingListener = mOnPlayingListener;
    }

    public void setOnPreparedListener(IUcamMediaPlayer.OnPreparedListener mOnPreparedListener) {
        this.mOnPreparedListener = mOnPreparedListener;
    }

    public void setOnPreparingListener(IUcamMediaPlayer.OnPreparingListener mOnPreparingListener) {
        this.mOnPreparingListener = mOnPreparingListener;
    }

    public void setOnStopListener(IUcamMediaPlayer.OnStopListener mOnStopListener) {
        this.mOnStopListener = mOnStopListener;
    }

    public void showLoading() {
        // The spinner test matches INVISIBLE only, so a spinner set to GONE elsewhere stays
        // hidden.
        if(mBtnPlayError.getVisibility() == VISIBLE) {
            mBtnPlayError.setVisibility(INVISIBLE);
        }
        if(mLoadingView.getVisibility() == INVISIBLE) {
            mLoadingView.setVisibility(VISIBLE);
        }
    }

    public void start() {
        // Each start rebuilds the player through openVideo rather than resuming an existing one.
        openVideo();
    }

    public void stop() {
        if(mVideoPlayer != null) {
            mVideoPlayer.stop();
            mPlayState = STATE_STOPPED;
        }
    }
}
