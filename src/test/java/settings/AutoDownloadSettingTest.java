package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bririrex.app.ui.activity.SlideSettingActivity;
import com.cam.pelnoren_app.R;

import app.album.GeneralSettingFragment;
import app.config3.AppConfigProvider;
import core.MsgIds;

/** The app's general settings: the auto-download switch is stored and announced to the app. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadSettingTest {
    private Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
    }

    @After
    public void tearDown() {
        stage.close();
    }

    @Test
    public void theAutoDownloadSwitchIsStoredAndAnnounced() throws Exception {
        SlideSettingActivity settings = (SlideSettingActivity) stage.phone.launch(
                new Intent(stage.phone.app, SlideSettingActivity.class), 1000);
        boolean before = stage.app.configManager.config.autoDownFileOnWifi;
        Object[] announced = new Object[1];
        stage.app.configManager.addListener(MsgIds.CONFIG_WIFI_AUTO_DOWN_FILE, (id, arg) -> {
            announced[0] = arg;
            return false;
        });
        stage.phone.tap("general_settting_layout");
        stage.phone.follow(500);
        GeneralSettingFragment general = (GeneralSettingFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        general.getView().findViewById(R.id.autodown_onwifi_switch).performClick();
        stage.phone.follow(200);

        assertEquals(!before, new AppConfigProvider(stage.phone.app).queryAll().get(0).autoDownFileOnWifi);
        assertEquals(!before, announced[0]);
    }
}
