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

import standin.Hosts;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Phone phone = new Phone();
    private Hosts hosts;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts(phone);
        hosts.joinHomeWifi();
    }

    @After
    public void tearDown() {
        hosts.close();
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
