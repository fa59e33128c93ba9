package com.lornenex.app.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lornenex.app.lib.device.module.DeviceFileInfo;
import com.lornenex.app.lib.player.view.YQVideoPlayer;
import com.lornenex.app.sdk.ui.preview.UcamPlayerAct;
import com.lornenex.app.sdk.ui.preview.VideoTrimmerAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import com.lornenex.app.DvrTestSupport;

import standin.Mp4;
import standin.PhoneMedia;
import standin.camera.CameraRecordings;
import standin.dvr.ShadowYQMediaCrop;

/** The trimmer cuts the chosen 15 s of a local video, keeps the cut in the app's files and shares it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowYQMediaCrop.class, PhoneMedia.Retriever.class,
        PhoneMedia.Extractor.class, PhoneMedia.Muxer.class},
        instrumentedPackages = "com.lornenex.app.lib.media.crop")
public class DvrVideoTrimTest {
    @Test
    public void trimmedVideoIsKeptAndShared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "20240102_101112_0001.mp4");
        source.getParentFile().mkdirs();
        CameraRecordings.writeRecording(source, 60 * 25, 60 * 25 * 16); // a minute's recording, its frames told apart
        Intent open = new Intent(app, VideoTrimmerAct.class)
                .putExtra("video-file-path", source.getPath())
                .putExtra("video_file_name", source.getName());
        VideoTrimmerAct act = Robolectric.buildActivity(VideoTrimmerAct.class, open).setup().get();
        // the window of 15 s dragged a quarter of the bar on: 00:15-00:30
        View bar = act.findViewById(R.id.video_crop_view_bar);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, bar.getWidth() / 4f, 10, 0));

        act.findViewById(R.id.finishBtn).performClick();
        DvrTestSupport.waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.toString(), shared.toString().startsWith("content://com.cam.pelnoren_app.fileProvider/"));
        assertTrue(shared.getLastPathSegment().endsWith("_crop.mp4"));
        File cut = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "video/" + shared.getLastPathSegment());
        MediaMetadataRetriever clip = new MediaMetadataRetriever();
        clip.setDataSource(cut.getPath());
        assertEquals("15000", clip.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // and it starts where the drag put it: its first frame is the recording's at 00:15
        Mp4 whole = Mp4.read(source), kept = Mp4.read(cut);
        Mp4.Track from = whole.tracks.get(0), first = kept.tracks.get(0);
        assertArrayEquals(whole.sample(from, from.samples.get(15 * 25)), kept.sample(first, first.samples.get(0)));
    }

    @Test
    public void shortVideoPlaysOnAfterCropIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "20240102_101112_0002.mp4");
        source.getParentFile().mkdirs();
        CameraRecordings.writeRecording(source, 10 * 25, 10 * 25 * 16); // ten seconds: nothing to crop
        DeviceFileInfo file = new DeviceFileInfo();
        file.setName(source.getName());
        file.setLocalPath(source.getPath());
        UcamPlayerAct act = Robolectric.buildActivity(UcamPlayerAct.class, new Intent()
                .putExtra("media_info", file).putExtra("remote_info", false)).setup().get();
        DvrTestSupport.waitFor(() -> act.findViewById(R.id.video_view) != null
                && ((YQVideoPlayer) act.findViewById(R.id.video_view)).isInPlayingState());

        ((Toolbar) act.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_crop, 0);
        assertTrue(((YQVideoPlayer) act.findViewById(R.id.video_view)).isInPlayingState());
    }
}
