package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.sdk.ui.device.DeviceInfoAct;
import com.lornenex.app.sdk.ui.device.WiFiConnectFrag;
import com.lornenex.app.sdk.ui.media.MediaInfoAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.dvr.DvrCamera;

/**
 * The module's home screen: it opens, its connect button meets the refused authorization, and its
 * album entry shows and opens the phone's album.
 */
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

    @Test
    public void albumEntryShowsAndOpensThePhonesAlbum() throws Exception {
        DeviceInfoAct home = Robolectric.buildActivity(DeviceInfoAct.class).setup().get();
        View album = home.findViewById(R.id.ll_album);
        DvrTestSupport.waitFor(() -> album.getHeight() > 0);
        album.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaInfoAct.class.getName(), open.getComponent().getClassName());

        // the user lets the album read the phone's storage
        shadowOf(home.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaInfoAct list = Robolectric.buildActivity(MediaInfoAct.class, open).setup().get();
        // the phone's album, empty: the media list with its empty row
        DvrTestSupport.waitFor(() -> list.findViewById(R.id.tv_no_media_tip) != null);
        assertTrue(list.findViewById(R.id.recycler_view_media_list).isShown());
        assertEquals(list.getString(R.string.album_no_movie_hint), ((TextView) list.findViewById(R.id.tv_no_media_tip)).getText().toString());
    }
}
