// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (the library is not served; a renderer):
// holds the URL and options build() hands it, inflates the subclass's layout, adds a start and a
// full-screen button, and moves through the play states (the duration of a local file is read
// from its metadata). Nothing is decoded or drawn. Only the members this app calls.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

public class StandardGSYVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_ERROR = 7;

    protected int mCurrentState = CURRENT_STATE_NORMAL;
    protected boolean mIfCurrentIsFullscreen;
    protected View mStartButton;
    protected ImageView mFullscreenButton;
    protected String mUrl;
    protected String mTitle;
    protected boolean mLooping;
    protected long mSeekOnStart;
    protected long mPosition;
    protected int mDuration;
    private GSYSampleCallBack mCallBack;
    private GSYVideoProgressListener mProgressListener;

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag;
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        if (getLayoutId() != 0) {
            inflate(context, getLayoutId(), this);
        }
        mStartButton = new ImageView(context);
        mStartButton.setOnClickListener(v -> clickStartIcon());
        addView(mStartButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        mFullscreenButton = new ImageView(context);
        addView(mFullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.END | android.view.Gravity.BOTTOM));
    }

    public int getLayoutId() {
        return 0;
    }

    /** What GSYVideoOptionBuilder.build hands over. */
    public void setUp(String url, String title, boolean looping, View thumb, GSYSampleCallBack callBack,
                      GSYVideoProgressListener progressListener) {
        mUrl = url;
        mTitle = title;
        mLooping = looping;
        mCallBack = callBack;
        mProgressListener = progressListener;
        setState(CURRENT_STATE_NORMAL);
    }

    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    public void startPlayLogic() {
        GSYVideoManager.setCurrent(this);
        setState(CURRENT_STATE_PREPAREING);
        mDuration = readDuration(mUrl);
        mPosition = mSeekOnStart;
        mSeekOnStart = 0;
        if (mCallBack != null) {
            mCallBack.onPrepared(mUrl);
        }
        setState(CURRENT_STATE_PLAYING);
        progress();
    }

    private static int readDuration(String url) {
        if (url == null || url.contains("://")) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Integer.parseInt(d);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void progress() {
        if (mProgressListener != null) {
            int percent = mDuration > 0 ? (int) (mPosition * 100 / mDuration) : 0;
            mProgressListener.onProgress(percent, 0, (int) mPosition, mDuration);
        }
    }

    public void seekTo(long position) {
        mPosition = position;
        progress();
    }

    public int getDuration() {
        return mDuration;
    }

    public long getCurrentPositionWhenPlaying() {
        return mPosition;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public boolean isInPlayingState() {
        return mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE;
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            setState(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            setState(CURRENT_STATE_PLAYING);
        }
    }

    public void release() {
        setState(CURRENT_STATE_NORMAL);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils,
                                       boolean hideActionBar, boolean hideStatusBar) {
    }

    protected void clickStartIcon() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            onVideoResume();
        } else {
            startPlayLogic();
        }
    }

    private void setState(int state) {
        mCurrentState = state;
        switch (state) {
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                break;
            case CURRENT_STATE_PAUSE:
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
            default:
                changeUiToNormal();
        }
        updateStartImage();
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    protected void updateStartImage() {
    }

    protected void hideAllWidget() {
    }

    protected void changeUiToNormal() {
    }

    protected void changeUiToPreparingShow() {
    }

    protected void changeUiToPrepareingClear() {
    }

    protected void changeUiToPlayingShow() {
    }

    protected void changeUiToPlayingBufferingShow() {
    }

    protected void changeUiToPlayingBufferingClear() {
    }

    protected void changeUiToPauseShow() {
    }

    protected void changeUiToCompleteShow() {
    }

    protected void changeUiToCompleteClear() {
    }

    protected void changeUiToError() {
    }

    protected void changeUiToClear() {
    }
}
