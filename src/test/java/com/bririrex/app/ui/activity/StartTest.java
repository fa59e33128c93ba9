package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

import config.Constants;
import standin.Addresses;
import standin.Phone;
import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private CameraStandIn camera;
    private CloudStandIn cloud;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        camera = new CameraStandIn(new File("target/start-test/sd"), Constants.UDP_PAYLOAD).start();
        cloud = new CloudStandIn();
        cloud.start();
        phone = new Phone();
        Addresses.pointAt(phone.app, camera, cloud);
        phone.joinWifi("HomeWifi", "02:00:00:00:00:01",
                Collections.singletonList(Phone.network("HomeWifi", "02:00:00:00:00:01")));
    }

    @After
    public void tearDown() {
        cloud.stop();
        camera.stop();
    }

    @Test
    public void theAppStartsFromItsLauncherToTheHomeScreen() {
        phone.launch(3000);
        Activity front = phone.followTo(MainActivity.class, null);

        assertTrue(front instanceof MainActivity);
        assertTrue(phone.screen().contains("Connect a camera (tv_jac_device_connect)"));
    }

    @Test
    public void refusedPermissionsKeepTheSplashAndItsExitCloses() {
        phone.grantPermissions = false;
        Activity front = phone.launch(2000);

        assertTrue(front instanceof SplashActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        phone.tap("Exit");
        phone.follow(500);
        assertEquals(null, phone.current());
    }
}
