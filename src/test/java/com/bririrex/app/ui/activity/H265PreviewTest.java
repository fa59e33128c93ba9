package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cam.pelnoren_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.player.AbsMediaPlayer;
import app.player.PlayerConfig;
import app.status.StorageManager;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.ui.widget.PlaySurfaceView;

/** The H.265 sample, copied at the services' start, plays in the preview, and its button asks to turn H.265 on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
public class H265PreviewTest {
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

    /** The services' last phase (the sample's copy, the clearing of stale device folders) has ended. */
    private static boolean startDone() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("doInitOnThread"))
                && VThreadPool.getInstance().getThreadPool().getActiveCount() == 0;
    }

    @Test
    public void theSamplePlaysAndTheButtonAsksForH265() {
        s.services();
        assertTrue(LiveScreens.waitFor(H265PreviewTest::startDone, 10000));
        String sample = StorageManager.videoDefaultDir + "h265.mp4";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        LiveScreens.thumbnail(sample);

        H265PreviewActivity preview = (H265PreviewActivity) s.phone.launch(new Intent(s.phone.app, H265PreviewActivity.class), 2000);
        AbsMediaPlayer player = ((PlaySurfaceView) preview.findViewById(R.id.play_surface_view)).getMediaPlayer();
        assertTrue(LiveScreens.waitFor(() -> player.getState() == AbsMediaPlayer.PlayerState.PLAYER_PLAYING, 5000));

        preview.findViewById(R.id.btn_open_h265).performClick();
        assertTrue(shadowOf(preview).getResultIntent().getBooleanExtra("key_open_h265", false));
    }
}
