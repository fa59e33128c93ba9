package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import app.command.JsonRequest;
import app.core.AppServices;
import app.device.Device;
import app.device.handler.DeviceMsgHandlerHelper;
import app.device.RemoteResStatis;
import standin.camera.CameraState;

/** Job: the SD card's storage info, and formatting it. */
public class CameraStorageTest extends CameraTest {

    @Test
    public void readsStorageAndFormatsTheCard() throws Exception {
        Device dev = env.added();
        env.camera.state.addEvent();

        RemoteResStatis status = env.devices.getStorageInfo(dev);
        assertEquals(CameraState.SD_CAPACITY_KB * 1024, status.storeAllSize);
        assertEquals(1, status.gWarnNum);

        assertEquals(0, env.devices.formatSdcard(dev).faultNo);
        assertEquals(0, env.camera.state.sdDir.list().length);
        assertEquals(0, env.devices.getStorageInfo(dev).gWarnNum);
    }

    @Test
    public void aCardErrorRaisesTheCardAlarm() throws Exception {
        JsonRequest reply = new JsonRequest();
        reply.device = env.added();
        reply.json = new JSONObject().put("sdcapacity", -1);

        new DeviceMsgHandlerHelper().handleStorageState(reply);
        assertTrue(AppServices.getInstance().alarmManager.pendingAlarms.containsKey(0x50102));
    }
}
