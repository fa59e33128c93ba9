package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.sdk.ui.preview.LivePreviewAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.dvr.DvrCamera;

/** Behind the authorization: the live preview's record and photo buttons drive the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrLivePreviewTest {
    private DvrCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
        DvrTestSupport.certify(camera);
        DvrTestSupport.startSocketService();
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    @Test
    public void recordAndPhotoButtonsDriveTheCamera() throws Exception {
        camera.recording = false;
        LivePreviewAct act = Robolectric.buildActivity(LivePreviewAct.class).setup().get();
        View record = act.findViewById(R.id.dvr_rec_toggle);
        // the preview chain ends by starting the recording, and the record button comes on
        DvrTestSupport.waitFor(record::isEnabled);
        assertTrue(camera.recording);
        assertTrue(record.isSelected());

        record.performClick();
        DvrTestSupport.waitFor(() -> !camera.recording);

        int files = camera.files.size();
        View photo = act.findViewById(R.id.btn_taking_picture);
        DvrTestSupport.waitFor(photo::isEnabled);
        photo.performClick();
        DvrTestSupport.waitFor(() -> camera.files.size() == files + 1);
        // not recording, so the photo first restarts the recording
        assertTrue(camera.recording);
        assertEquals("2017", camera.received.get(camera.received.size() - 1));
        DvrTestSupport.waitFor(photo::isEnabled);
        assertFalse(camera.received.contains("8004"));
    }
}
