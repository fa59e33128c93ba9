// The phone's media player (the host's part, shared by the start command and the tests): it tells
// the player its video's size once prepared, and a stream's buffering, as a phone's does.
package standin;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A MediaPlayer that reports its video's size once prepared, as a device's does; Robolectric's own
 * reports none, and the players start only once the size is known.
 */
@Implements(MediaPlayer.class)
public class VideoSizeShadow extends ShadowMediaPlayer {
    @RealObject private MediaPlayer real;
    private MediaPlayer.OnVideoSizeChangedListener sizeListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    @Implementation
    protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    @Implementation
    protected void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    @Override
    public void invokePreparedListener() {
        if (sizeListener != null) {
            // the size in the file's header (a file without one, a test's, is 64x48)
            Mp4 movie = getDataSource() == null ? null : PhoneMedia.played(getDataSource());
            boolean known = movie != null && !movie.tracks.isEmpty();
            sizeListener.onVideoSizeChanged(real, known ? movie.tracks.get(0).width : 64, known ? movie.tracks.get(0).height : 48);
        }
        super.invokePreparedListener();
        // a stream over the network reports its buffer filled
        String source = getDataSource() == null ? "" : PhoneMedia.path(getDataSource());
        if (bufferingListener != null && source != null && source.startsWith("http")) {
            bufferingListener.onBufferingUpdate(real, 100);
        }
    }
}
