package settings;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bririrex.app.ui.activity.SlideAboutActivity;
import com.cam.pelnoren_app.R;

import dialog.LoadingDialog;

/** The about page: it shows the camera's version, and its version check answers that all is up to date. */
@RunWith(RobolectricTestRunner.class)
public class AboutVersionTest {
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
    public void theVersionCheckSaysAllIsUpToDate() throws Exception {
        stage.addCamera("12345678");
        // the check the app made on its own when the network came up has ended
        stage.waitFor(() -> !stage.app.updateManager.checking, 5_000);
        SlideAboutActivity about = (SlideAboutActivity) stage.phone.launch(
                new Intent(stage.phone.app, SlideAboutActivity.class), 1000);
        assertTrue(stage.phone.screen().toString(), stage.phone.screen().toString().contains(stage.camera.state.version));

        stage.phone.tap("version_check_layout");
        assertTrue(stage.waitFor(() -> LoadingDialog.findByTag("general_single_button_dlg") != null
                && LoadingDialog.findByTag("general_single_button_dlg").isShowing(), 10_000));
        assertTrue(stage.phone.screen().toString().contains(about.getString(R.string.about_con_version_newest)));
    }
}
