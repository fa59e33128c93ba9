package settings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.bririrex.app.ui.activity.DeviceSettingActivity;

import app.device.Device;

/** A camera's screens close, with a notice, when that camera goes off line. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCloseOnDisconnectTest {
    private Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
    }

    @After
    public void tearDown() {
        stage.close();
    }

    @Test
    public void theSettingsCloseWhenTheCameraDisconnects() throws Exception {
        Device camera = stage.addCamera("12345678");
        Activity settings = stage.phone.launch(new Intent(stage.phone.app, DeviceSettingActivity.class)
                .putExtra("extra_uuid", camera.devUuid).putExtra("extra_bssid", camera.bssid), 2000);
        stage.app.deviceManager.disconnectDevice(camera);

        assertTrue(stage.waitFor(settings::isFinishing, 5_000));
        stage.phone.follow(300);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(camera.getConnectAddress()));
    }
}
