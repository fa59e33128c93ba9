package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bririrex.app.ui.activity.CameraGuideActivity;
import com.bririrex.app.ui.activity.DeviceSearchActivity;

import app.device.Device;

/** The first-connection guide: the camera's Wi-Fi is found, joined with its password and logged in to. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
        stage.phone.joinWifi("HomeWifi", "02:00:00:00:00:01", stage.around());
        LocationManager location = (LocationManager) stage.phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        stage.close();
    }

    @Test
    public void aNewCameraIsPairedFromTheGuide() throws Exception {
        stage.phone.launch(new Intent(stage.phone.app, CameraGuideActivity.class).putExtra("guide_isunbind", true), 500);
        stage.phone.tap("start_button");
        assertTrue(stage.waitFor(() -> stage.phone.current() instanceof DeviceSearchActivity
                && stage.phone.screen().contains(stage.ssid() + " (curr_dev_text)") && !stage.phone.screen().contains("dialog:"), 30_000));

        stage.phone.type("pwd_input", "12345678");
        stage.phone.tap("confirm_button");
        stage.joinCameraWifi();

        assertTrue(stage.waitFor(() -> stage.app.deviceManager.findByBssid(stage.bssid()) != null
                && stage.app.deviceManager.findByBssid(stage.bssid()).isConnected, 30_000));
        Device camera = stage.app.deviceManager.findByBssid(stage.bssid());
        assertEquals("12345678", camera.wifiPassword);
        assertEquals(stage.camera.state.model, camera.model);
    }
}
