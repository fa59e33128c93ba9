package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.RadioButton;

import com.lornenex.app.lib.parse.control.entity.MapPlatform;
import com.lornenex.app.sdk.ui.about.AboutAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The about page's map choice: the map picked is the one the track player reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrMapSwitchTest {
    @Test
    public void aChosenMapIsKept() {
        AboutAct about = Robolectric.buildActivity(AboutAct.class).setup().get();
        about.findViewById(R.id.map_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) about.findViewById(R.id.switch_baidu)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MapPlatform.BAIDU.getValue(),
                about.getSharedPreferences("device_info", Context.MODE_PRIVATE).getInt("map_key", -1));
    }
}
