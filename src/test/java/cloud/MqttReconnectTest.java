package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class MqttReconnectTest {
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
    public void reconnectsAfterTheBrokerDropsTheLink() throws Exception {
        VodService vod = AppServices.getInstance().vodManager;
        Device cam = AppServices.getInstance().deviceManager.getDevices().get(0);
        assertEquals(0, vod.connectCloud(true));
        assertTrue(vod.isConnected());

        cloud.stopBroker();
        for (int i = 0; i < 100 && vod.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(vod.isConnected());
        assertEquals(-1, vod.sendCommand(cam.vodDevice, "querryStatus"));

        cloud.startBroker();
        vod.reconnectMqtt();
        assertTrue(vod.mqttClient.isConnected());
        assertEquals(0, vod.sendCommand(cam.vodDevice, "querryStatus"));
        for (int i = 0; i < 100 && !cloud.cameras.received.contains(cam.devUuid + " querryStatus"); i++) {
            Thread.sleep(50);
        }
        assertTrue(cloud.cameras.received.contains(cam.devUuid + " querryStatus"));
    }
}
