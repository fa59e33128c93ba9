package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.device.Device;

/** Job: disconnect from the camera (logging out) and connect again. */
public class CameraReconnectTest extends CameraTest {

    @Test
    public void logsOutAndConnectsAgain() {
        Device dev = env.added();
        String session = dev.session.sessionId;

        env.devices.disconnectDevice(dev);
        assertFalse(dev.isConnected);
        assertNull(env.devices.getCurrentDevice());
        assertFalse(env.camera.state.hasSession(session));

        assertEquals(0, env.devices.connectDevice(dev, 0, false));
        assertTrue(dev.isConnected);
        assertTrue(env.camera.state.hasSession(dev.session.sessionId));
        assertEquals(dev, env.devices.getCurrentDevice());
    }
}
