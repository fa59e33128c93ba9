// Stand-in for the module's native live-stream player (its library is not in the project): takes
// the stream URL and the surface, and reports preparing, prepared and playing on the main thread
// when started and stopped when stopped. Nothing is received or decoded.
package com.lornenex.app.lib.player.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public class LiveVideoPlayer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mDataSource;
    private Surface mSurface;
    private boolean mStarted;
    private IUcamMediaPlayer.OnPreparingListener mOnPreparingListener;
    private IUcamMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IUcamMediaPlayer.OnPlayingListener mOnPlayingListener;
    private IUcamMediaPlayer.OnErrorListener mOnErrorListener;
    private IUcamMediaPlayer.OnStopListener mOnStopListener;

    public LiveVideoPlayer(Context context) {
    }

    public void setDataSource(String url) {
        mDataSource = url;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setOnPreparingListener(IUcamMediaPlayer.OnPreparingListener l) {
        mOnPreparingListener = l;
    }

    public void setOnPreparedListener(IUcamMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnPlayingListener(IUcamMediaPlayer.OnPlayingListener l) {
        mOnPlayingListener = l;
    }

    public void setOnErrorListener(IUcamMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnStopListener(IUcamMediaPlayer.OnStopListener l) {
        mOnStopListener = l;
    }

    public void start() {
        mStarted = true;
        mHandler.post(() -> {
            if (!mStarted) {
                return;
            }
            if (mOnPreparingListener != null) {
                mOnPreparingListener.onPreparing();
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
            if (mOnPlayingListener != null) {
                mOnPlayingListener.onPlaying();
            }
        });
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            if (mOnStopListener != null) {
                mOnStopListener.onPlayStop();
            }
        }
    }

    public void release() {
        mStarted = false;
        mHandler.removeCallbacksAndMessages(null);
    }
}
