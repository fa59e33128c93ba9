package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cam.pelnoren_app.R;

import app.device.Device;
import app.update2.UpdateInfo;
import app.update3.UpdateManager;
import standin.cloud.CloudUpdates;

/**
 * The camera's update as the user runs it from the about page: the update check against the cloud,
 * the package's download, and the update screen's upload to the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private Stage stage;
    private UpdateManager updates;
    private Device camera;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
        updates = stage.app.updateManager;
        camera = stage.addCamera("12345678");
        // the check the app made on its own when the network came up has ended
        stage.waitFor(() -> !updates.checking, 5_000);
    }

    @After
    public void tearDown() {
        stage.close();
    }

    @Test
    public void aNewerFirmwareIsDownloadedAndSentToTheCamera() throws Exception {
        CloudUpdates.Release release = stage.cloud.updates.publish(camera.model, "v1.0.3.0", 100_000);
        stage.updateNow();
        assertTrue(stage.phone.screen().toString(), stage.waitFor(() -> stage.phone.screen().toString()
                .contains(stage.phone.app.getString(R.string.update_lable_status_camera_newest)), 20_000));
        assertEquals("v1.0.3.0", stage.camera.state.version);
        assertEquals(release.bytes.length, stage.camera.state.maintenance.received.length());
    }

    @Test
    public void aCorruptPackageIsNotSent() throws Exception {
        stage.cloud.updates.publish(camera.model, "v1.0.3.0", 100_000);
        stage.updateNow();
        // the downloaded package is damaged before the screen sends it
        UpdateInfo info = updates.updateDao.queryByModel(camera.model);
        java.nio.file.Files.write(new java.io.File(info.localFilePath).toPath(), new byte[]{1, 2, 3});
        assertTrue(stage.phone.screen().toString(), stage.waitFor(() -> stage.phone.screen().toString()
                .contains(stage.phone.app.getString(R.string.update_btn_again_common)), 10_000));
        assertNull(stage.camera.state.maintenance.received);
        assertFalse(stage.camera.state.version.equals("v1.0.3.0"));
    }
}
