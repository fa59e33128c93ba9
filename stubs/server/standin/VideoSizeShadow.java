// The phone's media player (the host's part, shared by the start command and the tests): it tells
// the player its video's size once prepared, and a stream's buffering, and it reads a stream over
// the network while it plays, as a phone's does.
package standin;

import android.media.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A MediaPlayer that reports its video's size once prepared, as a device's does; Robolectric's own
 * reports none, and the players start only once the size is known.
 */
@Implements(MediaPlayer.class)
public class VideoSizeShadow extends ShadowMediaPlayer {
    @RealObject private MediaPlayer real;
    private MediaPlayer.OnVideoSizeChangedListener sizeListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    /** The network source a reader is reading; a player reset to another one reads that one. */
    private volatile DataSource reading;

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

    @Implementation
    @Override
    protected void start() {
        super.start();
        DataSource source = getDataSource();
        String url = source == null ? null : PhoneMedia.path(source);
        if (url != null && url.startsWith("http") && source != reading) {
            reading = source;
            Thread reader = new Thread(() -> read(source, url), "phone-player-stream");
            reader.setDaemon(true);
            reader.start();
        }
    }

    /** Reads the stream to its end, or until the player is reset to another source or released. */
    private void read(DataSource source, String url) {
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[64 * 1024];
            while (getDataSource() == source && getState() != State.IDLE && getState() != State.END
                    && in.read(buffer) >= 0) {
                // a phone's player decodes what it reads; this one only reads
            }
        } catch (IOException e) {
            // the stream broke off, as it does when its source goes away
        }
    }
}
