package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bririrex.app.ui.activity.DeviceSettingActivity;

import app.device.Device;

/** The camera's advanced settings: a switch there changes the camera's setting. */
@RunWith(RobolectricTestRunner.class)
public class CameraAdvancedSettingTest {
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
    public void theTimeWatermarkIsTurnedOff() throws Exception {
        Device camera = stage.addCamera("12345678");
        stage.phone.launch(new Intent(stage.phone.app, DeviceSettingActivity.class)
                .putExtra("extra_uuid", camera.devUuid).putExtra("extra_bssid", camera.bssid), 2000);
        assertEquals("on", stage.camera.state.settings.get("osd_switch"));
        stage.phone.tap("setting_advanced_layout");
        stage.phone.follow(500);
        stage.phone.tap("video_osd_switch");

        assertTrue(stage.waitFor(() -> "off".equals(stage.camera.state.settings.get("osd_switch")), 10_000));
        assertTrue(stage.waitFor(() -> stage.phone.current().findViewById(com.cam.pelnoren_app.R.id.speed_osd_layout)
                .getVisibility() == View.GONE, 5_000));
    }
}
