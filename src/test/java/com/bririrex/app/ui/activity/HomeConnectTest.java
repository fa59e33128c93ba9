package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import app.core.AppServices;
import app.device.Device;
import config.Constants;
import standin.Addresses;
import standin.Phone;
import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

/** The device tab: with the phone on a saved camera's Wi-Fi, its connect button logs in and opens the live view. */
@RunWith(RobolectricTestRunner.class)
public class HomeConnectTest {
    private CameraStandIn camera;
    private CloudStandIn cloud;
    private final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        camera = new CameraStandIn(new File("target/home-connect-test/sd"), Constants.UDP_PAYLOAD).start();
        cloud = new CloudStandIn();
        cloud.start();
        Addresses.pointAt(phone.app, camera, cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
        camera.stop();
    }

    @Test
    public void theSavedCameraIsEnteredFromTheDeviceTab() {
        String ssid = camera.state.maintenance.wifiSsid;
        String bssid = camera.state.macAddr.toLowerCase();
        phone.joinWifi(ssid, bssid, Collections.singletonList(Phone.network(ssid, bssid)));
        phone.launch(3000);
        phone.followTo(MainActivity.class, null);
        Device saved = new Device(Constants.CAMERA_IP);
        saved.deviceName = "Garage camera";
        saved.ssid = ssid;
        saved.bssid = bssid;
        saved.wifiPassword = "12345678";
        AppServices.getInstance().userManager.addDevices(Collections.singletonList(saved));
        phone.back();
        phone.launch(3000);
        phone.followTo(MainActivity.class, null);

        phone.tap("tv_jac_device_connect");
        assertTrue(phone.screen().toString(), phone.followTo(LivePlayerActivity.class, null) instanceof LivePlayerActivity);
        assertTrue(AppServices.getInstance().userManager.findByBssid(bssid).isConnected);
    }
}
