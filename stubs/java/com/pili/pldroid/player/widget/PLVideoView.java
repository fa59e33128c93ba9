// Stand-in for the PLDroidPlayer SDK's PLVideoView (com.pili.pldroid.player.widget), which no
// registry serves: a FrameLayout holding a SurfaceView. setVideoPath + start report prepared and
// then the first rendered frame through the listeners, on the main thread; an empty path reports
// error -1. No stream is fetched or decoded.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;

public class PLVideoView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PLMediaPlayer player;
    private String videoPath;
    private AVOptions avOptions;
    private View bufferingIndicator;
    private int displayAspectRatio;
    private PLMediaPlayer.OnInfoListener onInfoListener;
    private PLMediaPlayer.OnPreparedListener onPreparedListener;
    private PLMediaPlayer.OnErrorListener onErrorListener;
    private PLMediaPlayer.OnCompletionListener onCompletionListener;
    private PLMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

    public PLVideoView(Context context) {
        this(context, null);
    }

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnInfoListener(PLMediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener l) {
        onVideoSizeChangedListener = l;
    }

    public void setAVOptions(AVOptions options) {
        avOptions = options;
    }

    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    public void setDisplayAspectRatio(int ratio) {
        displayAspectRatio = ratio;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void setVideoPath(String path) {
        videoPath = path;
        player = new PLMediaPlayer();
        player.setDataSource(path);
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void start() {
        final PLMediaPlayer mp = player;
        if (mp == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mp != player) {
                    return;
                }
                if (videoPath == null || videoPath.isEmpty()) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(mp, -1);
                    }
                    return;
                }
                mp.start();
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(mp, 1280, 720);
                }
                if (onInfoListener != null) {
                    onInfoListener.onInfo(mp, PLMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        });
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void stopPlayback() {
        if (player != null) {
            player.stop();
        }
        player = null;
    }
}
