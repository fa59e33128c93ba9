package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.videolan.libvlc.EventHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.RtspDecoderHandle;

import standin.camera.CameraStandIn;

/**
 * The live player of the live-view screen (factory type 7) against the camera's stream port: the
 * first decoded picture is announced (event 0) and the player plays; a refused port is an error
 * (event 266).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ValidSurfaceShadow.class)
public class LiveStreamPlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            events.add(msg.what);
        }
    };
    private CameraStandIn camera;
    private AbsMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        camera = new CameraStandIn(tmp.newFolder("sd"), "probe").start();
        EventHandler.getInstance().addHandler(handler);
        // the player lays its surface out in a LinearLayout, as the live frame holds it
        SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
        new LinearLayout(RuntimeEnvironment.getApplication()).addView(surface, new LinearLayout.LayoutParams(-1, -1));
        player = PlayerFactory2.createPlayer(surface, RuntimeEnvironment.getApplication(), 7, true);
        player.prepare();
    }

    @After
    public void tearDown() {
        player.release();
        player.play();
        EventHandler.getInstance().removeHandler(handler);
        camera.stop();
    }

    private void waitFor(int event) throws InterruptedException {
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void firstPictureOfTheStreamIsAnnounced() throws Exception {
        player.setDisplayMode(camera.streamPort());
        player.getIntOption("127.0.0.1", 0);
        waitFor(0);
        assertTrue(events.toString(), events.contains(0));
        assertEquals(AbsMediaPlayer.PlayerState.PLAYER_PLAYING, player.getState());
    }

    @Test
    public void refusedStreamPortIsAnError() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        player.setDisplayMode(closed);
        player.getIntOption("127.0.0.1", 0);
        waitFor(266);
        assertTrue(events.toString(), events.contains(266));
    }

    /** A file the first playback player fails on is played again by a new one, laid out as the first was. */
    @Test
    @Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
    public void theSoftDecodePlayerLaysTheSurfaceOutAsTheFirst() throws Exception {
        int[] opened = RtspModeSwitchTest.failTheFirstOpen();
        TcpIjkPlayer tcp = (TcpIjkPlayer) player;
        tcp.setShowSurfaceBottom(true);
        tcp.isLive = false;
        tcp.prepare();
        AbsMediaPlayer first = tcp.vodDelegate;
        tcp.getIntOption("http://127.0.0.1:9/clip.mp4", 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertNotSame(first, tcp.vodDelegate);
        assertEquals(2, opened[0]);
        // the surface, taller than the 16:9 band, is moved up by half the overflow
        assertEquals(-30, ((LinearLayout.LayoutParams) tcp.surfaceView.getLayoutParams()).topMargin);
    }

    /** Play pressed while the picture is already drawn starts no second drawing thread; a pause stops it. */
    @Test
    public void playWhileDrawingKeepsOneDrawingThread() throws Exception {
        RtspDirectMediaPlayer direct = new RtspDirectMediaPlayer(player.surfaceView, RuntimeEnvironment.getApplication());
        direct.prepare();
        direct.pause(); // play
        Thread.sleep(100);
        direct.pause(); // play again
        direct.stop(); // pause
        Thread.sleep(200);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("RtspDirectMediaPlayer$RefreshThread")));
    }

    /** A picture drawn as the stream's size changes, just before a pause, is still posted, so the surface is let go. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureDrawnAsTheSizeChangesIsPostedAtPause() throws Exception {
        SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
        RtspDirectMediaPlayer direct = new RtspDirectMediaPlayer(surface, RuntimeEnvironment.getApplication());
        direct.prepare();
        surface.layout(0, 0, 16, 16);
        CacheBitmap frame = new CacheBitmap();
        frame.bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        frame.bitmap.eraseColor(Color.RED);
        frame.isFree = false;
        direct.decoderHandle = new RtspDecoderHandle() {
            @Override
            public synchronized CacheBitmap getShowCacheBitmap() {
                return frame.isFree ? null : frame;
            }
        };
        PrintStream logs = ShadowLog.stream;
        PlayerConfig.logEnabled = true;
        // the new size arrives, and the player is paused, right after the picture is drawn
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("drawBitmap cost")) {
                    direct.requestRefresh();
                    direct.stop(); // pause
                }
            }
        };
        try {
            direct.pause(); // play
            for (int i = 0; i < 50 && !frame.isFree; i++) Thread.sleep(20);
            Thread.sleep(200);
        } finally {
            PlayerConfig.logEnabled = false;
            ShadowLog.stream = logs;
        }
        Bitmap screen = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(screen));
        assertEquals(Color.RED, screen.getPixel(8, 8));
    }
}
