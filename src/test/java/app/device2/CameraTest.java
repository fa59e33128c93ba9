package app.device2;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.command.CommandResult;
import app.device.Device;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;

/** A test against the camera stand-in, with the camera's managers started. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTest {
    protected CameraEnv env;

    @Before
    public void setUpCamera() throws Exception {
        env = new CameraEnv();
    }

    @After
    public void tearDownCamera() {
        env.close();
    }

    protected static CommandResult send(Device dev, CameraCommand command, Object extra) {
        return RemoteCommandExecutor.executeCommand(dev, command, extra);
    }
}
