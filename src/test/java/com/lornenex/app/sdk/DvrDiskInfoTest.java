package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordenor.lib.net.AbNetDelegate;
import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.lib.device.config.DeviceConstants;
import com.lornenex.app.lib.novatek.control.impl.cmd.NovatekDeviceActionImpl;
import com.lornenex.app.sdk.ui.device.DeviceSettingAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.dvr.DvrCamera;

/** Behind the authorization: a camera with two disks lists them, with their sizes, from its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrDiskInfoTest {
    private DvrCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
        camera.disks = 2;
        DvrTestSupport.certify(camera);
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    @Test
    public void theDisksAreListedWithTheirSizes() throws Exception {
        // the live preview reads the camera's storage before its settings open
        Object[] read = new Object[1];
        new NovatekDeviceActionImpl(new AbNetDelegate.Builder(DeviceConstants.INSTANCE.getBASE_URL(),
                org.robolectric.RuntimeEnvironment.getApplication())).getSdInfo().subscribe(i -> read[0] = i, e -> read[0] = e);
        DvrTestSupport.waitFor(() -> read[0] != null);
        DeviceSettingAct act = Robolectric.buildActivity(DeviceSettingAct.class).setup().get();
        RecyclerView list = act.findViewById(R.id.recycler_view_setting_list);
        String memory = act.getString(R.string.setting_dvr_memory);
        DvrTestSupport.waitFor(() -> DvrTestSupport.rowNamed(list, memory) != null);
        DvrTestSupport.rowNamed(list, memory).performClick();

        RecyclerView[] disks = new RecyclerView[1];
        DvrTestSupport.waitFor(() -> (disks[0] = act.findViewById(R.id.rv_sd_info_list)) != null
                && disks[0].getAdapter().getItemCount() == 2);
        disks[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        disks[0].layout(0, 0, 1080, 2000);
        assertEquals("SD2", ((TextView) disks[0].getChildAt(1).findViewById(R.id.tv_sd_title)).getText().toString());
        assertEquals("4.0 GB", ((TextView) disks[0].getChildAt(1).findViewById(R.id.tv_total_size)).getText().toString());
        assertEquals("1.0 GB", ((TextView) disks[0].getChildAt(1).findViewById(R.id.tv_free_size)).getText().toString());
    }
}
