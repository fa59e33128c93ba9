package app.player;

import android.content.Context;
import android.view.SurfaceView;

import ddpai.tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * File playback player with the ijk player's listener types, the software player of a file the
 * phone's own decoding refuses. It plays through the Android MediaPlayer of NativePlayer and
 * reports completion and errors to IMediaPlayer listeners.
 */
public class MediaPlayerWrapper extends NativePlayer implements IMediaPlayer {

    public MediaPlayerWrapper(SurfaceView surfaceView, Context context) {
        super(surfaceView, context);
        nativeDecode = false;
    }

    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        setOnCompletionListener((android.media.MediaPlayer.OnCompletionListener) mp -> listener.onCompletion(this));
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        setOnErrorListener((android.media.MediaPlayer.OnErrorListener) (mp, what, extra) -> listener.onError(this, what, extra));
    }
}
