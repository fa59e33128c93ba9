package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.videolan.libvlc.EventHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A source the media player cannot open ends as "unsupported" (4097) with the player idle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ValidSurfaceShadow.class)
public class NativePlayerErrorTest {
    private final List<Integer> events = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            events.add(msg.what);
        }
    };

    @After
    public void tearDown() {
        EventHandler.getInstance().removeHandler(handler);
    }

    @Test
    public void unopenableSourceIsReportedUnsupported() {
        String url = "http://127.0.0.1:9/missing.mp4";
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        EventHandler.getInstance().addHandler(handler);
        NativePlayer player = new NativePlayer(new SurfaceView(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
        player.prepare();
        player.getIntOption(url, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.contains(4097));
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_IDLE, player.getState());
    }
}
