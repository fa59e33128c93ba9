package com.bririrex.app.ui.handlerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.ShareVideoFilterActivity;

import standin.ShareTarget;

/** A trimmed clip, saved from its filter page, goes into the album and to the system's share. */
@RunWith(RobolectricTestRunner.class)
public class ClipShareTest {
    private final AlbumScreens s = new AlbumScreens();

    @Before
    public void setUp() throws Exception {
        s.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void theClipIsSavedAndShared() throws Exception {
        File clip = s.video("20240101120000_0010.mp4", 4096);
        DataSource source = DataSource.toDataSource(clip.getAbsolutePath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 64, 36), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        s.phone.launch(3000);
        s.phone.followTo(MainActivity.class, null);
        // as the trim page opens it
        s.phone.launch(new Intent(s.phone.app, ShareVideoFilterActivity.class)
                .putExtra("share_filter_videopath", clip.getAbsolutePath())
                .putExtra("share_filter_crop_videopath", clip.getAbsolutePath())
                .putExtra("extra_video_duration", 2000L)
                .putExtra("extra_video_resolution", "64x36")
                .putExtra("extra_video_iskeepquality", true)
                .putExtra("extra_video_iscrop", true), 1500);
        s.phone.tap("share_video_save_bt");
        // the page opens the share panel with the saved clip 200 ms after the encoder ends
        AlbumScreens.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return s.phone.screen().toString().contains(ShareTarget.LABEL);
        }, 10_000);
        s.phone.tap(ShareTarget.LABEL); // the phone's app that takes a shared file

        Intent shared = shadowOf(s.phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(ShareTarget.class.getName(), shared.getComponent().getClassName());
        File encoded = new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(encoded.getName(), encoded.getName().startsWith("f_video_") && encoded.length() > 0);
        // and a copy beside the source, in the album
        assertEquals(1, clip.getParentFile().listFiles((dir, name) -> name.startsWith("f_video_")).length);
    }
}
