// The phone's media player (the host's part, shared by the start command and the tests): it tells
// the player its video's size once prepared, and a stream's buffering, it reads a stream over the
// network while it plays, and it shows the playing picture on its display, as a phone's does (a
// plain picture, coloured by the frame's first byte as the app's stand-in decoders colour theirs).
package standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.bririrex.app.sdk.utils.decoder.AbsH264Decoder;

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
    private SurfaceHolder display;
    private final Handler screen = new Handler(Looper.getMainLooper());
    private final Runnable show = this::show;

    @Implementation
    protected void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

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
        screen.removeCallbacks(show);
        screen.post(show);
    }

    /** While it plays, the display shows the frame at the played time, twice a second. */
    private void show() {
        if (getState() != State.STARTED) {
            return;
        }
        Mp4 movie = getDataSource() == null ? null : PhoneMedia.played(getDataSource());
        Canvas canvas = display == null || movie == null || movie.tracks.isEmpty() ? null : display.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(picture(movie, movie.tracks.get(0), getCurrentPosition() * 1000L));
            display.unlockCanvasAndPost(canvas);
        }
        screen.postDelayed(show, 500);
    }

    /** The colour of the frame at timeUs: from the byte behind its first picture NAL's header. */
    static int picture(Mp4 movie, Mp4.Track track, long timeUs) {
        long[] frame = null;
        for (long[] s : track.samples) {
            if (frame == null || s[2] <= timeUs) {
                frame = s;
            }
        }
        try {
            byte[] data = frame == null ? new byte[0] : movie.sample(track, frame);
            for (int i = 3; i + 1 < data.length; i++) {
                int type = data[i] & 0x1f;
                if (data[i - 1] == 1 && data[i - 2] == 0 && data[i - 3] == 0 && (type == 1 || type == 5)) {
                    return AbsH264Decoder.pictureColor(data[i + 1] & 0xff);
                }
            }
        } catch (IOException e) {
            // the stream broke off: the picture stays dark
        }
        return Color.DKGRAY;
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
