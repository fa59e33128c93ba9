package live;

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

    @Implementation
    protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    @Override
    public void invokePreparedListener() {
        if (sizeListener != null) {
            sizeListener.onVideoSizeChanged(real, 64, 48);
        }
        super.invokePreparedListener();
    }
}
