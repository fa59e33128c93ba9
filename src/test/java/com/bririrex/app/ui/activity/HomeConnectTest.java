package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

import app.core.AppServices;
import app.device.Device;
import app.player.PlayerConst;
import config.Constants;
import standin.Addresses;
import standin.Phone;
import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

/** The device tab: opened with the phone on a camera's Wi-Fi, the app adds that camera, logs in and opens its live view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = live.ValidSurfaceShadow.class)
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
        PlayerConst.avDataPort = camera.streamPort();
    }

    @After
    public void tearDown() {
        cloud.stop();
        camera.stop();
    }

    @Test
    public void theCameraWhoseWifiThePhoneIsOnIsAddedAndEntered() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String ssid = camera.state.maintenance.wifiSsid;
        String bssid = camera.state.macAddr.toLowerCase();
        phone.joinWifi(ssid, bssid, Collections.singletonList(Phone.network(ssid, bssid)));
        phone.launch(3000);

        assertTrue(phone.screen().toString(), phone.followTo(LivePlayerActivity.class, null) instanceof LivePlayerActivity);
        Device added = AppServices.getInstance().userManager.findByBssid(bssid);
        assertTrue(added.isConnected);
        assertEquals(1, AppServices.getInstance().userManager.deviceDao.queryAll().size());
    }
}
