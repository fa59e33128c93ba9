package settings;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.cam.pelnoren_app.R;

import app.device.Device;

/** The camera's settings: deleting the camera drops it from the app's list and store. */
@RunWith(RobolectricTestRunner.class)
public class CameraDeleteTest {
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
    public void aDeletedCameraIsGoneFromTheList() throws Exception {
        Device camera = stage.addCamera("12345678");
        Activity settings = stage.phone.launch(new Intent(stage.phone.app, DeviceSettingActivity.class)
                .putExtra("extra_uuid", camera.devUuid).putExtra("extra_bssid", camera.bssid), 2000);
        stage.phone.tap("tv_setting_btn_device_delete");
        stage.phone.follow(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();

        assertTrue(stage.waitFor(settings::isFinishing, 5_000));
        assertNull(stage.app.userManager.findByBssid(camera.bssid));
        assertTrue(stage.app.userManager.deviceDao.queryAll().isEmpty());
    }
}
