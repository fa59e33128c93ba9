package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lornenex.app.sdk.ui.preview.VideoTrimmerAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import com.lornenex.app.DvrTestSupport;

import standin.dvr.ShadowYQMediaCrop;

/** The trimmer cuts a local video, keeps the cut in the app's files and shares it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowYQMediaCrop.class,
        instrumentedPackages = "com.lornenex.app.lib.media.crop")
public class DvrVideoTrimTest {
    @Test
    public void trimmedVideoIsKeptAndShared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "20240102_101112_0001.mp4");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Intent open = new Intent(app, VideoTrimmerAct.class)
                .putExtra("video-file-path", source.getPath())
                .putExtra("video_file_name", source.getName());
        VideoTrimmerAct act = Robolectric.buildActivity(VideoTrimmerAct.class, open).setup().get();

        act.findViewById(R.id.finishBtn).performClick();
        DvrTestSupport.waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.toString(), shared.toString().startsWith("content://com.cam.pelnoren_app.fileProvider/"));
        assertTrue(shared.getLastPathSegment().endsWith("_crop.mp4"));
    }
}
