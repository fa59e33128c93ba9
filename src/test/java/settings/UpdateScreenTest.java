package settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cam.pelnoren_app.R;

import java.io.File;
import java.nio.file.Files;

import app.core.AppConfig;
import app.device.Device;
import app.update3.UpdateManager;
import standin.cloud.CloudUpdates;

/**
 * The update screen as the update dialog opens it: with no SD card in the camera the package is
 * not sent; with no camera and a newer app, it downloads the app and hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    private Stage stage;
    private UpdateManager updates;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
        updates = stage.app.updateManager;
        stage.waitFor(() -> !updates.checking, 5_000);
    }

    @After
    public void tearDown() {
        stage.close();
    }

    @Test
    public void withNoSdCardNothingIsSent() throws Exception {
        stage.camera.state.sdCardIn = false;
        Device camera = stage.addCamera("12345678");
        stage.cloud.updates.publish(camera.model, "v1.0.3.0", 100_000);
        stage.waitFor(() -> !updates.checking, 30_000);
        stage.updateNow();
        assertTrue(stage.phone.screen().toString(), stage.waitFor(() -> stage.phone.screen().toString()
                .contains(stage.phone.app.getString(R.string.update_btn_again_common)), 10_000));
        assertNull(stage.camera.state.maintenance.received);
        assertEquals("v1.0.2.30", stage.camera.state.version);
    }

    @Test
    public void theAppsOwnUpdateIsHandedToTheInstaller() throws Exception {
        stage.joinHomeWifi();
        CloudUpdates.Release release = stage.cloud.updates.publish(AppConfig.productType.getAppModel(), "9.0", 100_000);
        stage.updateNow();
        assertTrue(stage.phone.screen().toString(), stage.waitFor(() -> stage.phone.handedOn != null, 10_000));
        Intent install = stage.phone.handedOn;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(release.bytes, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals(Uri.fromFile(new File(updates.getAppUpdateInfo().localFilePath)), install.getData());
    }
}
