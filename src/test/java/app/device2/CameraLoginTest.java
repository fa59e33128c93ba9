package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import app.device.Device;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;

/** Job: find the camera and log in to it. */
public class CameraLoginTest extends CameraTest {

    @Test
    public void addsAndLogsInToTheCamera() {
        Device dev = env.added();

        assertTrue(dev.isConnected);
        assertEquals("SampleCam", dev.manufacturer);
        assertEquals(env.camera.state.model, dev.model);
        assertEquals(env.camera.state.version, dev.version);
        assertEquals(env.camera.state.macAddr, dev.macAddr);
        assertTrue(env.camera.state.hasSession(dev.session.sessionId));
        assertNotNull(env.camera.state.syncedDate);
        assertEquals(dev.capacity.curStreamType, env.camera.state.streamType);
        assertEquals(dev, env.devices.getCurrentDevice());
        assertEquals(1, env.devices.getDevices().size());
    }

    @Test
    public void aRearCameraNotLinkedToItsCameraIsCheckedByItself() {
        Device rear = new Device();
        rear.ssid = "CAM_ddp_rear";
        rear.deviceName = "Rear";

        assertEquals("Rear", rear.getConnectAddress());
        assertFalse(rear.isAllowed());
    }

    @Test
    public void theLoggedInCameraIsFoundInASetByTheSameCameraBeforeItsUuidWasRead() {
        Device dev = env.added();
        Device scanned = new Device();
        scanned.bssid = dev.bssid;
        Set<Device> seen = new HashSet<>();
        seen.add(dev);

        assertEquals(dev, scanned);
        assertTrue(seen.contains(scanned));
    }

    @Test
    public void findsTheCameraOnAnotherNetworkByUdpBroadcast() {
        Device dev = new Device();

        IOVWifiUtils.getThirdPartyWifi(dev, false);

        assertEquals(env.camera.host, dev.ipAddr);
    }
}
