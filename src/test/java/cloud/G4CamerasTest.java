package cloud;

import static org.junit.Assert.assertEquals;

import com.bririrex.app.sdk.bz.vod.service.VodService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.core.AppServices;
import app.device.Device;
import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class G4CamerasTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudEnv.start();
    }

    @After
    public void tearDown() {
        CloudEnv.stop(cloud);
    }

    @Test
    public void listsTheUsers4gCamerasAndTheirState() {
        VodService vod = AppServices.getInstance().vodManager;
        vod.syncLocalToServer(false);
        List<Device> devices = AppServices.getInstance().deviceManager.getDevices();
        assertEquals(2, devices.size());
        assertEquals("G4 Cam front", devices.get(0).deviceName);

        assertEquals(1, vod.queryDevLineState(devices.get(0).vodDevice, devices.get(0).devUuid));
        assertEquals(3, vod.queryDevLineState(devices.get(1).vodDevice, devices.get(1).devUuid));
        assertEquals(3, devices.get(1).workingStatus);
        assertEquals(true, devices.get(0).vodDevice.isOnline);
    }
}
