package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.bririrex.app.ui.activity.DeviceInfoActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.cam.pelnoren_app.R;

import app.album.UsernameFragment;
import app.device.Device;
import app.device.FileInfo;
import dialog.FormattingDialog;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;

/** The camera's settings screen against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private Stage stage;
    private Device camera;
    private Map<String, Object> settingsBefore;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
        camera = stage.addCamera("12345678");
        settingsBefore = new HashMap<>(stage.camera.state.settings);
        openSettings();
    }

    @After
    public void tearDown() {
        stage.close();
    }

    private Activity openSettings() {
        Intent intent = new Intent(stage.phone.app, DeviceSettingActivity.class)
                .putExtra("extra_uuid", camera.devUuid).putExtra("extra_bssid", camera.bssid);
        return stage.phone.launch(intent, 2000);
    }

    /** Opens the name or password page and saves what was typed, as its save button does. */
    private void saveAccount(String row, String field, String text, String confirm) {
        stage.phone.tap(row);
        stage.phone.follow(500);
        UsernameFragment page = (UsernameFragment) ((DeviceSettingActivity) stage.phone.current())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_area_layout);
        stage.phone.type(field, text);
        if (confirm != null) {
            stage.phone.type("edit_confire_password", confirm);
        }
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn));
    }

    @Test
    public void openingTheSettingsShowsTheCardsSizeAndChangesNothing() throws Exception {
        assertTrue(stage.waitFor(() -> stage.phone.screen().contains("总容量：8.00GB (sd_content)"), 10_000));
        stage.phone.follow(1000);
        assertEquals(settingsBefore, stage.camera.state.settings);
    }

    @Test
    public void theCameraIsRenamed() throws Exception {
        saveAccount("setting_name_layout", "edit_name", "Garage", null);
        assertTrue(stage.waitFor(() -> stage.camera.state.maintenance.wifiSsid.equals("GHAC_DVR_Garage")
                && stage.camera.state.maintenance.wifiRestarts == 1, 10_000));
    }

    @Test
    public void itsWifiPasswordIsChanged() throws Exception {
        saveAccount("setting_password_layout", "edit_new_password", "newpass99", "newpass99");
        assertTrue(stage.waitFor(() -> stage.camera.state.maintenance.wifiPassword.equals("newpass99"), 10_000));
        assertTrue(stage.waitFor(() -> "newpass99".equals(stage.app.deviceManager.findByBssid(stage.bssid()).wifiPassword), 10_000));
    }

    @Test
    public void aPasswordShorterThanEightIsRefused() throws Exception {
        saveAccount("setting_password_layout", "edit_new_password", "short12", "short12");
        stage.phone.follow(1000);
        EditText field = stage.phone.current().findViewById(R.id.edit_new_password);
        assertTrue(field.getError() != null);
        assertEquals("12345678", stage.camera.state.maintenance.wifiPassword);
    }

    @Test
    public void aRecordingSettingIsChangedAndReadBack() throws Exception {
        stage.phone.tap("setting_graphic_layout");
        stage.phone.follow(500);
        // the quality page lists the qualities alone, not the video modes
        assertFalse(stage.phone.screen().toString().contains("Night"));
        stage.phone.tap("1080P low");
        assertTrue(stage.waitFor(() -> "low".equals(stage.camera.state.settings.get("image_quality")), 10_000));

        stage.phone.current().finish();
        stage.phone.follow(500);
        openSettings();
        assertTrue(stage.waitFor(() -> stage.phone.screen().contains("1080P low (graphic_des_text)"), 10_000));
    }

    @Test
    public void theVolumeIsRaisedAndLoweredByItsButtons() throws Exception {
        stage.phone.tap("voice_btn_add");
        assertTrue(stage.waitFor(() -> Integer.valueOf(1).equals(stage.camera.state.settings.get("speaker_turn")), 10_000));
        assertTrue(stage.phone.screen().contains("Volume 1 (tittle)"));
        stage.phone.tap("voice_btn_cut");
        assertTrue(stage.waitFor(() -> Integer.valueOf(0).equals(stage.camera.state.settings.get("speaker_turn")), 10_000));
    }

    @Test
    public void theSdCardIsFormatted() throws Exception {
        assertTrue(new File(stage.camera.state.sdDir, "record.log").exists());
        stage.phone.tap("setting_storage_layout");
        stage.phone.follow(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        stage.phone.tap("格式化");
        assertTrue(stage.waitFor(() -> !new File(stage.camera.state.sdDir, "record.log").exists(), 10_000));
        // the camera reports the format's end in its mailbox (which the app's handshake service
        // polls), and the wait dialog that the format opened closes
        assertTrue(stage.waitFor(() -> RemoteCommandExecutor.executeCommand(camera, CameraCommand.MAIL_CMD, null).faultNo == 0
                && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof FormattingDialog)
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof FormattingDialog && d.isShowing()), 10_000));
    }

    @Test
    public void theCamerasInformationIsShown() throws Exception {
        stage.phone.tap("setting_info_layout");
        assertTrue(stage.waitFor(() -> stage.phone.current() instanceof DeviceInfoActivity, 5_000));
        assertTrue(stage.waitFor(() -> stage.phone.screen().toString().contains(stage.camera.state.version), 10_000));
        assertFalse(stage.phone.screen().isEmpty());
    }

    @Test
    public void theLogonListFollowsTheCameraWhenThePageComesBack() throws Exception {
        FileInfo logon = new FileInfo();
        logon.fileName = "Other phone";
        logon.fileTime = "2024-05-01 08:00";
        logon.fileUrl = "imei-2";
        camera.fileList = new ArrayList<>();
        camera.fileList.add(logon);
        stage.phone.tap("setting_info_layout");
        assertTrue(stage.waitFor(() -> stage.phone.current() instanceof DeviceInfoActivity, 5_000));
        stage.phone.follow(1000);
        stage.phone.tap("logon_detail_expand");
        assertTrue(stage.waitFor(() -> stage.phone.screen().contains("Other phone (logon_name_text)"), 10_000));

        // the person looks at the phone's Wi-Fi settings and comes back; the camera now lists no other phone
        camera.fileList = new ArrayList<>();
        stage.phone.current().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        stage.phone.follow(500);
        stage.phone.back();
        assertTrue(stage.phone.followTo(DeviceInfoActivity.class, null) instanceof DeviceInfoActivity);
        stage.phone.follow(1000);
        assertFalse(stage.phone.screen().contains("Other phone (logon_name_text)"));
    }
}
