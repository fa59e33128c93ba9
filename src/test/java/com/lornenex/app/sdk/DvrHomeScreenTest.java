package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.sdk.ui.device.DeviceInfoAct;
import com.lornenex.app.sdk.ui.device.WiFiConnectFrag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.dvr.DvrCamera;

/** The module's home screen: it opens, and its connect button meets the refused authorization. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrHomeScreenTest {
    private DvrCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    @Test
    public void homeScreenOpensAndAConnectIsRefused() throws Exception {
        DeviceInfoAct act = Robolectric.buildActivity(DeviceInfoAct.class).setup().get();
        shadowOf(act).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(View.VISIBLE, act.findViewById(R.id.bt_main).getVisibility());

        act.findViewById(R.id.bt_main).performClick();
        DvrTestSupport.waitFor(() -> act.getSupportFragmentManager().findFragmentByTag("WiFiConnectFrag") != null);
        Fragment dialog = act.getSupportFragmentManager().findFragmentByTag("WiFiConnectFrag");
        assertTrue(dialog instanceof WiFiConnectFrag);
        // refused at the signature: the live preview is never opened and no command follows
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals("8004", camera.received.get(camera.received.size() - 1));
    }
}
