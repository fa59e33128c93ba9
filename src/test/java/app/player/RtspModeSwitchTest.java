package app.player;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
}
