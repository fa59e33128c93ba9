package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cam.pelnoren_app.R;
import com.pili.pldroid.player.widget.PLVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppServices;
import standin.Hosts;
import standin.Phone;

/**
 * On the home Wi-Fi the phone tells the app it is online: the app fetches the user's 4G cameras
 * from the cloud, lists them in the device tab, and Remote view plays one.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCamerasHomeTest {
    private final Phone phone = new Phone();
    private Hosts hosts;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts(phone);
        hosts.joinHomeWifi();
    }

    @After
    public void tearDown() {
        AppServices.getInstance().vodManager.disconnectMqtt();
        hosts.close();
    }

    @Test
    public void theUsers4gCamerasAreListedAndOneIsViewedRemotely() {
        phone.launch(3000);
        phone.followTo(MainActivity.class, null);
        for (int i = 0; i < 100 && AppServices.getInstance().deviceManager.getDevices().isEmpty(); i++) {
            phone.follow(200);
        }
        // the device tab shows them at once, not at its next 30 s poll
        phone.follow(1000);
        assertTrue(phone.screen().toString(), phone.screen().contains("G4 Cam front (tv_jac_device_name)"));

        phone.tap("tv_jac_device_connect2");
        // the phone is also on mobile data: the app asks first
        for (int i = 0; i < 100 && !phone.screen().toString().contains("(confirm_btn)"); i++) {
            phone.follow(200);
        }
        phone.tap("confirm_btn");
        RemoteLiveQiniuPlayerActivity player = (RemoteLiveQiniuPlayerActivity) phone.followTo(RemoteLiveQiniuPlayerActivity.class, null);
        PLVideoView video = player.findViewById(R.id.video_player_view);
        for (int i = 0; i < 100 && video.getVideoPath() == null; i++) {
            phone.follow(200);
        }
        assertTrue(hosts.cloud.cameras.received.contains("4G0001A1B2C3 getOnlineStatus"));
        assertEquals(hosts.cloud.state.cameras.get("4G0001A1B2C3").playUrl(), video.getVideoPath());
    }
}
