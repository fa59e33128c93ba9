package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.sdk.ui.device.DeviceSettingAct;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.dvr.DvrCamera;

/** Behind the authorization: the settings list shows the camera's settings and changes one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrSettingsTest {
    private DvrCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
        DvrTestSupport.certify(camera);
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    @Test
    public void settingsListShowsAndChangesASetting() throws Exception {
        DeviceSettingAct act = Robolectric.buildActivity(DeviceSettingAct.class).setup().get();
        RecyclerView list = act.findViewById(R.id.recycler_view_setting_list);
        String audio = act.getString(R.string.setting_movie_audio);
        DvrTestSupport.waitFor(() -> DvrTestSupport.rowNamed(list, audio) != null);
        // loading the settings stops the recording first
        assertTrue(!camera.recording);
        TextView value = DvrTestSupport.rowNamed(list, audio).findViewById(R.id.setting_value);
        assertEquals("ON", value.getText().toString());

        DvrTestSupport.rowNamed(list, audio).performClick();
        PopupWindow popup = shadowOf(act.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView options = popup.getContentView().findViewById(R.id.recycler_view_pop_list);
        options.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 600, 2000);
        assertEquals(2, options.getAdapter().getItemCount());
        options.getChildAt(0).performClick();
        DvrTestSupport.waitFor(() -> "0".equals(camera.settings.get("2007")));
        DvrTestSupport.waitFor(() -> "OFF".equals(DvrTestSupport.rowNamed(list, audio).<TextView>findViewById(R.id.setting_value).getText().toString()));
        assertTrue(!popup.isShowing());
        assertEquals(act.getString(R.string.alert_dvr_succeed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLostWifiAfterAPauseTakesTheAppHome() throws Exception {
        DvrTestSupport.startSocketService();
        DeviceSettingAct act = Robolectric.buildActivity(DeviceSettingAct.class).setup().pause().resume().get();
        // the phone leaves the camera's Wi-Fi
        shadowOf((WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(ShadowWifiInfo.newInstance());
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        DvrTestSupport.waitFor(() -> act.getString(R.string.alert_dvr_lose_connection).equals(ShadowToast.getTextOfLatestToast()));
    }
}
