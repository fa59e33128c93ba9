package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bririrex.app.sdk.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import app.player.AbsMediaPlayer;
import app.status.StorageManager;

/** A network video plays through the app's loopback caching proxy, which hands over the source's bytes, and from its cache the second time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
public class NetworkVideoTest {
    private final LiveScreens s = new LiveScreens();

    @Before
    public void setUp() throws Exception {
        s.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void aNetworkVideoPlaysThroughTheProxy() throws Exception {
        byte[] clip = new byte[200_000];
        new Random(3).nextBytes(clip);
        Files.write(new File("target/live-test/sd/net.mp4").toPath(), clip);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        s.services();
        String url = "http://127.0.0.1:" + s.camera.httpPort() + "/net.mp4";
        Intent intent = new Intent(s.phone.app, NetworkPlayerActivity.class).putExtra("extra_video_URL", url);
        NetworkPlayerActivity player = (NetworkPlayerActivity) s.phone.launch(intent, 2000);
        assertTrue(LiveScreens.waitFor(() -> player.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 8000));

        assertEquals("http://127.0.0.1:" + player.urlLoader.getPort() + "/" + url, player.getLocalPath());
        try (InputStream in = new URL(player.getLocalPath()).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertArrayEquals(clip, out.toByteArray());
        }

        // the second time the video plays from the proxy's cache, with its source gone
        File cached = new File(StorageManager.videoCacheDir + StringUtils.md5hash(url));
        assertTrue(LiveScreens.waitFor(cached::isFile, 5000));
        LiveScreens.thumbnail(cached.getPath());
        player.finish();
        s.phone.follow(1000);
        s.camera.stop();
        NetworkPlayerActivity again = (NetworkPlayerActivity) s.phone.launch(intent, 2000);
        assertEquals("file://" + cached.getAbsolutePath(), again.getLocalPath());
        assertTrue(LiveScreens.waitFor(() -> again.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 8000));
    }
}
