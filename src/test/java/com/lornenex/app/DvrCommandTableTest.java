package com.lornenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lordenor.lib.net.AbNetDelegate;
import com.lornenex.app.lib.device.config.DeviceConstants;
import com.lornenex.app.lib.device.exception.CmdException;
import com.lornenex.app.lib.novatek.control.impl.cmd.NovatekDeviceActionImpl;

import org.junit.After;
import org.junit.Before;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.dvr.DvrCamera;

/** The command table: named actions to the codes sent to the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrCommandTableTest {
    private DvrCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    private static class Actions extends NovatekDeviceActionImpl {
        Actions(AbNetDelegate.Builder builder) {
            super(builder);
        }

        String code(String action) {
            return getCmdCode(action);
        }
    }

    @Test
    public void namedActionsGoOutAsTheirCodes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Actions actions = new Actions(new AbNetDelegate.Builder(DeviceConstants.INSTANCE.getBASE_URL(), context));
        int[] seconds = {-2};
        actions.getRecTime().subscribe(s -> seconds[0] = s);
        DvrTestSupport.waitFor(() -> seconds[0] != -2);
        assertEquals(3600, seconds[0]);
        assertEquals("2016", camera.received.get(0));
        assertEquals("2001", actions.code("CMD_RECORD_TOGGLE"));
        assertEquals("8020", actions.code("CMD_DEF_DISK"));
        assertThrows(CmdException.class, () -> actions.code("CMD_NOT_IN_TABLE"));
    }

    @Test
    public void pipSwitchBeforeTheCameraCountIsKnownFails() throws Exception {
        Actions actions = new Actions(new AbNetDelegate.Builder(DeviceConstants.INSTANCE.getBASE_URL(), RuntimeEnvironment.getApplication()));
        Throwable[] error = {null};
        actions.changePip().subscribe(info -> { }, e -> error[0] = e);
        DvrTestSupport.waitFor(() -> error[0] != null);
        assertTrue(error[0] instanceof CmdException);
    }
}
