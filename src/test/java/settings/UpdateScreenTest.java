package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bririrex.app.ui.activity.UpdateActivity;

import app.device.Device;
import app.update3.UpdateManager;

/**
 * The camera update screen as the update check opens it: with no SD card in the camera the
 * package is not sent (the download and upload themselves are FirmwareUpdateTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    private Stage stage;
    private Device camera;
    private UpdateManager updates;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
        updates = stage.app.fileManager;
        stage.waitFor(() -> !updates.checking, 5_000);
    }

    @After
    public void tearDown() {
        stage.close();
    }

    @Test
    public void withNoSdCardNothingIsSent() throws Exception {
        stage.camera.state.sdCardIn = false;
        camera = stage.addCamera("12345678");
        stage.cloud.updates.publish(camera.model, "v1.0.3.0", 100_000);
        stage.waitFor(() -> !updates.checking, 30_000);
        updates.checkVersion(false);
        assertTrue(stage.waitFor(() -> updates.isDevNeedUpdate(camera), 30_000));
        Intent intent = new Intent(stage.phone.app, UpdateActivity.class).putExtra("extra_uuid", camera.devUuid)
                .putExtra("extra_bssid", camera.bssid).putExtra("extra_update_mode", 1);
        stage.phone.launch(intent, 500);
        stage.phone.follow(8_000);
        assertNull(stage.camera.state.maintenance.received);
        assertEquals("v1.0.2.30", stage.camera.state.version);
    }
}
