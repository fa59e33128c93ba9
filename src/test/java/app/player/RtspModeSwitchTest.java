package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Leaving playback for live (factory type 8) quiets the playback player first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ValidSurfaceShadow.class)
public class RtspModeSwitchTest {
    @Test
    public void switchToLiveQuietsThePlaybackPlayer() {
        String url = "http://127.0.0.1:9/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        RtspAndIjkPlayer player = (RtspAndIjkPlayer) PlayerFactory2.createPlayer(
                new SurfaceView(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication(), 8, false);
        player.isLive = false;
        player.playbackPlayer.getIntOption(url, 1, false);
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PREPARING, player.playbackPlayer.getState());
        new RtspSetMediaTask(player, player.requestCounter, true, "127.0.0.1", 0, true).runInBackground();
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_IDLE, player.playbackPlayer.getState());
    }

    /** A file the first player fails on is played again by a new one, laid out as the first was. */
    @Test
    @Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
    public void theSoftDecodePlayerLaysTheSurfaceOutAsTheFirst() {
        String url = "http://127.0.0.1:9/clip.mp4";
        int[] opened = failTheFirstOpen();
        SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
        new LinearLayout(RuntimeEnvironment.getApplication()).addView(surface, new LinearLayout.LayoutParams(-1, -1));
        RtspAndIjkPlayer player = (RtspAndIjkPlayer) PlayerFactory2.createPlayer(surface, RuntimeEnvironment.getApplication(), 8, false);
        player.setShowSurfaceBottom(true);
        player.isLive = false;
        player.prepare();
        AbsMediaPlayer first = player.playbackPlayer;
        player.setMediaSource(url, 1, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertNotSame(first, player.playbackPlayer);
        assertEquals(2, opened[0]);
        // the surface, taller than the 16:9 band, is moved up by half the overflow
        assertEquals(-30, ((LinearLayout.LayoutParams) surface.getLayoutParams()).topMargin);

        // so does the one of the player that decodes the live stream itself (factory type 9)
        opened[0] = 0;
        surface.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        RtspDecodeAndIjkPlayer decoding = (RtspDecodeAndIjkPlayer) PlayerFactory2.createPlayer(surface, RuntimeEnvironment.getApplication(), 9, false);
        decoding.setShowSurfaceBottom(true);
        decoding.isLive = false;
        decoding.prepare();
        first = decoding.playbackPlayer;
        decoding.setMediaSource(url, 1, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertNotSame(first, decoding.playbackPlayer);
        assertEquals(2, opened[0]);
        // the surface, taller than the 16:9 band, is moved up by half the overflow
        assertEquals(-30, ((LinearLayout.LayoutParams) surface.getLayoutParams()).topMargin);
    }

    /** The first live request, in the mode the player is already in, hands the stream over at once. */
    @Test
    public void aLiveRequestInLiveModeReturnsAtOnce() {
        RtspAndIjkPlayer player = (RtspAndIjkPlayer) PlayerFactory2.createPlayer(
                new SurfaceView(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication(), 8, false);
        long start = System.currentTimeMillis();
        player.getIntOption("127.0.0.1", 0);
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    /** The phone's own decoding fails on the first file it opens and plays the ones after; the count of files opened. */
    static int[] failTheFirstOpen() {
        int[] opened = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            if (opened[0]++ == 0) {
                info.scheduleErrorAtOffset(100, 1, 0); // the phone's own decoding fails on it
            }
            return info;
        });
        return opened;
    }
}
