package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.device.Device;
import remote.CameraCommand;
import standin.camera.CameraState;

/** The errors a command can meet, and the codes they give. */
public class CommandErrorTest extends CameraTest {

    @Test
    public void aSessionErrorLogsInAgain() {
        Device dev = env.added();
        String old = dev.session.sessionId;
        env.camera.state.dropSessions();

        assertEquals(CameraState.SESSION_ERROR, send(dev, CameraCommand.DEV_QUERY_RUN_TIME, null).faultNo);

        assertNotEquals(old, dev.session.sessionId);
        assertTrue(env.camera.state.hasSession(dev.session.sessionId));
        assertEquals(0, send(dev, CameraCommand.DEV_QUERY_RUN_TIME, null).faultNo);
    }

    @Test
    public void anHttpErrorGives4114() {
        Device dev = env.found();
        env.camera.failStatus = 500;

        assertEquals(4114, send(dev, CameraCommand.G_DEV_TYPE, null).faultNo);
    }

    @Test
    public void noAnswerGives4117() {
        Device dev = env.found();
        env.camera.silent = true;

        assertEquals(4117, send(dev, CameraCommand.G_DEV_TYPE, null).faultNo);
    }
}
