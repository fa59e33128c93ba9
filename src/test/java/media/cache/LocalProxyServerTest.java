package media.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import app.player.PlaybackState;
import app.player.PlayerConfig;
import standin.camera.CameraStandIn;

/** The cache's loopback server: Range answers, and a file once fetched is served without its source. */
@RunWith(RobolectricTestRunner.class)
public class LocalProxyServerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStandIn camera;
    private LocalProxyServer proxy;
    private byte[] clip;

    /** The cache manager keeps the folder it first gets for the whole run. */
    private static final File PLAYER_CACHE = new File(System.getProperty("java.io.tmpdir"), "live-player-cache");

    @Before
    public void setUp() throws Exception {
        PlayerConfig.setCacheDir(PLAYER_CACHE.getPath() + "/");
        File sd = tmp.newFolder("sd");
        clip = new byte[300_000];
        new Random(7).nextBytes(clip);
        Files.write(new File(sd, "clip.mp4").toPath(), clip);
        camera = new CameraStandIn(sd, "probe").start();
        proxy = new LocalProxyServer();
        proxy.init();
        proxy.start();
        proxy.setHost("127.0.0.1:" + camera.httpPort());
    }

    @After
    public void tearDown() {
        proxy.stop();
        camera.stop();
    }

    private HttpURLConnection get(String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getPort() + "/---clip.mp4").openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void rangeIsAnsweredWithItsBytes() throws Exception {
        HttpURLConnection c = get("bytes=1000-1999");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 1000-1999/300000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 1000, 2000), body(c));
    }

    @Test
    public void fetchedFileIsServedFromTheCacheWithoutItsSource() throws Exception {
        assertArrayEquals(clip, body(get(null)));
        camera.stop();
        HttpURLConnection again = get("bytes=299000-");
        assertEquals(206, again.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(clip, 299000, 300000), body(again));
    }

    @Test
    public void headLeftByATailReadIsFetchedInTheBackground() throws Exception {
        assertArrayEquals(Arrays.copyOfRange(clip, 200000, 300000), body(get("bytes=200000-")));
        CacheFile cache = CacheManager.getInstance().getCurrentFile();
        for (int i = 0; i < 100 && !cache.complete; i++) Thread.sleep(50);
        camera.stop();
        assertArrayEquals(clip, body(get(null)));
    }

    @Test
    public void preloadingTheNextFileLeavesThePlayingOneCurrent() throws Exception {
        Files.write(new File(tmp.getRoot(), "sd/next.mp4").toPath(), Arrays.copyOf(clip, 50_000));
        assertArrayEquals(clip, body(get(null)));
        CacheManager manager = CacheManager.getInstance();
        CacheFile playing = manager.getCurrentFile();
        for (int i = 0; i < 100 && playing.downloading; i++) Thread.sleep(50);
        // the camera's file list, as the playback player hands it over
        PlaybackState first = new PlaybackState();
        first.name = "clip.mp4";
        PlaybackState second = new PlaybackState();
        second.name = "next.mp4";
        manager.setFiles(Arrays.asList(first, second));
        try {
            manager.preloadNext(playing);
        } finally {
            manager.setFiles(null);
        }
        assertSame(playing, manager.getCurrentFile());
    }
}
