package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.cam.pelnoren_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import app.player.AbsMediaPlayer;
import app.player.PlayerConfig;

/** A local video from the album plays, and the next button steps to the next file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {live.ValidSurfaceShadow.class, live.VideoSizeShadow.class})
public class LocalVideoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final LiveScreens s = new LiveScreens();

    @Before
    public void setUp() throws Exception {
        s.start();
        PlayerConfig.cacheSize = -1; // a fresh start: the native player's support not yet checked
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private String clip(String name) throws Exception {
        File f = tmp.newFile(name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + f.getPath()), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        // its thumbnail, which the player reads before it plays a local file
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 5_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        return f.getPath();
    }

    @Test
    public void aLocalVideoPlaysAndStepsToTheNext() throws Exception {
        String[] files = {clip("a.mp4"), clip("b.mp4")};
        s.services();
        Intent intent = new Intent(s.phone.app, LocalPlayerActivity.class).putExtra("extra", files).putExtra("position", 0);
        LocalPlayerActivity player = (LocalPlayerActivity) s.phone.launch(intent, 2000);
        assertTrue(LiveScreens.waitFor(() -> player.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));

        player.findViewById(R.id.ffwd).performClick();
        assertEquals("file://" + files[1], player.getStrVideoPath());
        assertTrue(LiveScreens.waitFor(() -> player.mLib.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));
    }
}
