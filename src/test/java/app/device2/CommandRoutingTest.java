package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.device.Device;
import remote.CameraCommand;
import standin.camera.CameraState;

/** Each command's reply reaches the handler for that command and lands in the Device. */
public class CommandRoutingTest extends CameraTest {

    @Test
    public void repliesLandInTheDevice() {
        Device dev = env.found();

        send(dev, CameraCommand.G_DEV_TYPE, null);
        assertEquals("P2P-" + env.camera.state.macAddr, dev.p2pUuid);
        send(dev, CameraCommand.DEV_LOGIN_SESSION_REQ, null);
        assertTrue(env.camera.state.hasSession(dev.session.sessionId));
        send(dev, CameraCommand.DEV_GET_BASE_INFO, null);
        assertEquals(env.camera.state.version, dev.version);
        send(dev, CameraCommand.API_GetStorageInfo, null);
        assertEquals(CameraState.SD_CAPACITY_KB * 1024, dev.status.storeAllSize);
        send(dev, CameraCommand.DEV_QUERY_RUN_TIME, null);
        assertEquals(3600, dev.params.devRunTime);
        send(dev, CameraCommand.DEV_GET_CONNECT_ACC_STATUS, null);
        assertTrue(dev.accConnected);
    }
}
