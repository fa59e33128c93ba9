package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.AppServices;
import app.device.Device;
import standin.Hosts;
import standin.Phone;

/**
 * The device tab: opened with the phone on a camera's Wi-Fi, the app adds that camera, logs in and
 * opens its live view; the camera stays saved, and keeps its Wi-Fi password when renamed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ValidSurfaceShadow.class)
public class HomeConnectTest {
    private final Phone phone = new Phone();
    private Hosts hosts;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts(phone);
        // a user with no camera yet: the device tab adds one only then, and the cloud's cameras
        // listed before it opens would take its place
        hosts.cloud.state.cameras.clear();
        hosts.joinCameraWifi();
    }

    @After
    public void tearDown() {
        hosts.close();
    }

    @Test
    public void theCameraWhoseWifiThePhoneIsOnIsAddedEnteredAndListedAfterARestart() {
        phone.launch(3000);

        assertTrue(phone.screen().toString(), phone.followTo(LivePlayerActivity.class, null) instanceof LivePlayerActivity);
        Device added = AppServices.getInstance().deviceManager.findByBssid(hosts.bssid());
        assertTrue(added.isConnected);
        assertEquals(1, AppServices.getInstance().deviceManager.deviceDao.queryAll().size());

        // the app closes and starts again: its new services read the camera back from its store
        phone.back();
        phone.followTo(MainActivity.class, null);
        phone.back();
        phone.follow(500);
        phone.launch(3000);
        phone.followTo(MainActivity.class, null);
        assertTrue(AppServices.getInstance().deviceManager.findByBssid(hosts.bssid()) != added);
        assertTrue(phone.screen().toString(), phone.screen().contains("SampleCam (tv_jac_device_name)"));
        assertTrue(AppServices.getInstance().deviceManager.findByBssid(hosts.bssid()).isCameraMode()); // reconnects on its Wi-Fi, not by the third-party search
    }

    @Test
    public void renamingTheCameraAddedFromItsWifiKeepsItsPassword() throws Exception {
        phone.launch(3000);
        phone.followTo(LivePlayerActivity.class, null);
        phone.menu("setting_menu");
        phone.followTo(DeviceSettingActivity.class, null);
        phone.tap("setting_name_layout");
        phone.follow(500);
        phone.type("edit_name", "Garage");
        phone.menu("action_save_btn");

        long end = System.currentTimeMillis() + 10_000;
        while (!"GHAC_DVR_Garage".equals(hosts.camera.state.maintenance.wifiSsid) && System.currentTimeMillis() < end) {
            phone.follow(50);
        }
        assertEquals("GHAC_DVR_Garage", hosts.camera.state.maintenance.wifiSsid);
        assertEquals("12345678", hosts.camera.state.maintenance.wifiPassword);
        // saved: the home screen asks the user to join the camera's renamed Wi-Fi
        phone.followTo(MainActivity.class, null);
        assertTrue(phone.screen().toString(), phone.screen().toString().contains("GHAC_DVR_XXX"));
    }
}
