package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.sdk.ui.device.DeviceSettingAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.dvr.DvrCamera;

/** Behind the authorization: the settings rows that act at once (format, factory reset, Wi-Fi password). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrSettingRowsTest {
    private DvrCamera camera;
    private DeviceSettingAct act;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
        DvrTestSupport.certify(camera);
        act = Robolectric.buildActivity(DeviceSettingAct.class).setup().get();
        list = act.findViewById(R.id.recycler_view_setting_list);
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    /** Taps the row of that name once the list has loaded; its dialog is the latest one. */
    private Dialog tapRow(int name) throws Exception {
        String label = act.getString(name);
        View[] row = new View[1];
        DvrTestSupport.waitFor(() -> (row[0] = DvrTestSupport.rowNamed(list, label)) != null);
        row[0].performClick();
        DvrTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theCardIsFormattedAfterSure() throws Exception {
        tapRow(R.string.setting_format_sd).findViewById(R.id.alert_sure).performClick();

        DvrTestSupport.waitFor(() -> camera.formatted);
        DvrTestSupport.waitFor(() -> act.getString(R.string.alert_format_sd_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(camera.files.isEmpty());
    }

    @Test
    public void theCameraIsResetToFactorySettings() throws Exception {
        tapRow(R.string.setting_reset_dvr).findViewById(R.id.alert_sure).performClick();

        DvrTestSupport.waitFor(() -> act.getString(R.string.alert_dvr_reset_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(camera.received.contains("3011"));
    }

    @Test
    public void theWifiPasswordIsChangedAndTheCameraRestarts() throws Exception {
        Dialog edit = tapRow(R.string.setting_set_passphrase);
        ((EditText) edit.findViewById(R.id.dialog_edit)).setText("newpass99");
        edit.findViewById(R.id.alert_sure).performClick();

        DvrTestSupport.waitFor(() -> "newpass99".equals(camera.password));
        DvrTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != edit && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        DvrTestSupport.waitFor(() -> camera.received.contains("11112"));
        assertEquals("newpass99", camera.password);
    }
}
