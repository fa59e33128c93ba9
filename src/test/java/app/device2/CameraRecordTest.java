package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import app.core.AppServices;
import app.device.Device;

/** Job: recording on and off, and a snapshot. */
public class CameraRecordTest extends CameraTest {

    @Test
    public void turnsRecordingOffAndOn() {
        Device dev = env.added();
        assertTrue(dev.config.enabled);

        assertEquals(0, AppServices.getInstance().liveVideoService.setRecording(dev, 0).faultNo);
        assertFalse(env.camera.state.recording);
        env.devices.syncRecordStatus(dev);
        assertFalse(dev.config.enabled);

        AppServices.getInstance().liveVideoService.setRecording(dev, 1);
        env.devices.syncRecordStatus(dev);
        assertTrue(env.camera.state.recording);
        assertTrue(dev.config.enabled);
    }

    @Test
    public void fetchesASnapshot() throws Exception {
        Device dev = env.added();
        File target = new File(Files.createTempDirectory("album").toFile(), "A_20260101120000.jpg");

        dev.getOrCreateStream(Device.CHANNEL_MAIN).download(target.getName(), target, null, false);

        assertEquals(new File(env.camera.state.sdDir, target.getName()).length(), target.length());
        assertTrue(target.length() > 0);
    }
}
