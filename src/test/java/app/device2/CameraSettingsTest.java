package app.device2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.device.Device;
import app.device.DeviceMaps;
import com.bririrex.app.sdk.utils.JsonUtils;

/** Job: read the camera's settings and save one. */
public class CameraSettingsTest extends CameraTest {

    @Test
    public void readsAndSavesASetting() {
        Device dev = env.added();
        String[] keys = {"mic_switch", "event_before_time"};
        assertEquals("on", JsonUtils.unpackGeneralRes2Comm(env.devices.queryParams(dev, keys).json).optString("mic_switch"));

        DeviceMaps change = new DeviceMaps();
        change.stringMap.put("mic_switch", "off");
        change.intMap.put("event_before_time", 5);
        assertEquals(0, env.devices.saveParams(dev, change).faultNo);

        assertEquals("off", JsonUtils.unpackGeneralRes2Comm(env.devices.queryParams(dev, keys).json).optString("mic_switch"));
        assertEquals(5, JsonUtils.unpackGeneralRes2Comm(env.devices.queryParams(dev, keys).json).optInt("event_before_time"));
    }
}
