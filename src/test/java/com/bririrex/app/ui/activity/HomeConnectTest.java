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

/** The device tab: opened with the phone on a camera's Wi-Fi, the app adds that camera, logs in and opens its live view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ValidSurfaceShadow.class)
public class HomeConnectTest {
    private final Phone phone = new Phone();
    private Hosts hosts;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts(phone);
        hosts.joinCameraWifi();
    }

    @After
    public void tearDown() {
        hosts.close();
    }

    @Test
    public void theCameraWhoseWifiThePhoneIsOnIsAddedAndEntered() {
        phone.launch(3000);

        assertTrue(phone.screen().toString(), phone.followTo(LivePlayerActivity.class, null) instanceof LivePlayerActivity);
        Device added = AppServices.getInstance().userManager.findByBssid(hosts.bssid());
        assertTrue(added.isConnected);
        assertEquals(1, AppServices.getInstance().userManager.deviceDao.queryAll().size());
    }
}
