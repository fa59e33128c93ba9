package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.album.AlbumFragment2;
import app.core.AppServices;
import app.device.Device;
import config.Constants;
import standin.Hosts;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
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
    public void theDeviceTabShowsTheSavedCamera() {
        launchHome();
        Device saved = new Device(Constants.CAMERA_IP);
        saved.deviceName = "Garage camera";
        saved.ssid = "GHAC_DVR_0001";
        saved.bssid = "00:11:22:33:44:55";
        AppServices.getInstance().deviceManager.addDevices(Collections.singletonList(saved));
        phone.back();
        launchHome();

        assertTrue(phone.screen().contains("Garage camera (tv_jac_device_name)"));
    }

    @Test
    public void withNoCameraTheDeviceTabOffersToConnectOne() {
        hosts.cloud.state.cameras.clear();
        launchHome();
        phone.tap("Connect a camera");

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theAlbumTabOpens() {
        launchHome();
        phone.tap("home_tab_album");
        phone.follow(500);

        MainActivity home = (MainActivity) phone.current();
        AlbumFragment2 album = (AlbumFragment2) home.getSupportFragmentManager().getFragments().get(1);
        assertTrue(album.isVisible());
        assertTrue(phone.screen().contains("Videos"));
    }

    @Test
    public void theMenuEntriesOpenTheirScreens() {
        launchHome();
        phone.menu("home_menu_settings");
        assertTrue(phone.followTo(SlideSettingActivity.class, null) instanceof SlideSettingActivity);
        phone.back();
        phone.followTo(MainActivity.class, null);
        phone.menu("home_menu_about");
        assertTrue(phone.followTo(SlideAboutActivity.class, null) instanceof SlideAboutActivity);
        phone.back();
        phone.followTo(MainActivity.class, null);
        phone.menu("action_mine_msg");
        assertTrue(phone.followTo(JACAlarmActivity.class, null) instanceof JACAlarmActivity);
    }

    /** On the launcher's phone, whose screen shows the whole language list. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aLanguageChangeRestartsToTheHomeScreenInThatLanguage() {
        Activity home = launchHome();
        phone.menu("home_menu_settings");
        phone.followTo(SlideSettingActivity.class, null);
        phone.tap("language_settting_layout");
        phone.follow(500);
        phone.tap("Deutsch (Deutschland)");
        Activity front = phone.followTo(MainActivity.class, home);

        assertTrue(front instanceof MainActivity);
        assertNotSame(home, front);
        assertEquals("de", front.getResources().getConfiguration().locale.getLanguage());
        // the tab's label (the device tab's own text depends on whether the cloud's cameras came yet)
        assertTrue(phone.screen().toString(), phone.screen().contains("Kamera (home_tab_device)"));
    }

    @Test
    public void anAlbumExtraOpensTheAlbumTab() {
        launchHome();
        Intent intent = new Intent(phone.app, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("jac_is_show_album", 1).putExtra("jac_show_album_index", 1);
        Activity old = phone.current();
        old.startActivity(intent);
        MainActivity home = (MainActivity) phone.followTo(MainActivity.class, old);

        assertTrue(home.getSupportFragmentManager().getFragments().get(1).isVisible());
        assertEquals(1, home.getIntent().getIntExtra("jac_show_album_index", 0));
    }

    /** Taps the app's icon and follows it to its home screen. */
    private Activity launchHome() {
        phone.launch(3000);
        return phone.followTo(MainActivity.class, null);
    }
}
