package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.bz.vod.service.VodService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppServices;
import app.device.Device;
import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteLiveTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudEnv.start();
        AppServices.getInstance().vodManager.syncLocalToServer(false);
    }

    @After
    public void tearDown() {
        CloudEnv.stop(cloud);
    }

    @Test
    public void wakesTheCameraOverMqttAndGetsThePlayAddress() throws Exception {
        VodService vod = AppServices.getInstance().vodManager;
        Device cam = AppServices.getInstance().userManager.getDevices().get(0);

        assertEquals(0, vod.doRemoteLive());
        assertTrue(vod.wokenUp);
        assertTrue(cloud.cameras.received.contains(cam.devUuid + " getOnlineStatus"));

        // on the wake-up the home screen subscribes the play address and the player asks for live
        vod.mqttClient.subscribe("device/zhibo/playUrl/" + cam.devUuid);
        assertEquals(0, vod.setLiveState(cam.vodDevice, false));
        for (int i = 0; i < 100 && vod.startResult.isEmpty(); i++) {
            Thread.sleep(50);
        }
        String url = cloud.state.cameras.get(cam.devUuid).playUrl();
        assertEquals(url, vod.startResult);
        assertEquals(url, vod.getPlayUrl(cam.devUuid));
    }
}
