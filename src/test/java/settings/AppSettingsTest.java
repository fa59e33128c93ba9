package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SlideSettingActivity;
import com.cam.pelnoren_app.R;

import app.core.AppConfig;
import app.locale.TimeFormat;
import app.welneria.LocaleRestarter;

/** The app's own settings: its language and its time format. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Stage stage;
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
        settings = stage.phone.launch(new Intent(stage.phone.app, SlideSettingActivity.class), 1000);
        // what the app's start does before its first screen
        LocaleRestarter.init(settings);
    }

    @After
    public void tearDown() {
        stage.close();
    }

    @Test
    public void theLanguageIsChanged() throws Exception {
        stage.phone.tap("language_settting_layout");
        stage.phone.follow(500);
        stage.phone.tap("Русский (Россия)");

        assertTrue(stage.waitFor(() -> stage.phone.current() instanceof MainActivity, 5_000));
        Locale russian = new Locale("ru", "RU");
        assertEquals(russian, stage.app.configManager.getLocale());
        assertEquals(russian, AppConfig.currentLocale);
        assertEquals("dd.MM.yyyy", TimeFormat.getCurrent().dateFormat);
    }

    @Test
    public void theTimeFormatIsChanged() throws Exception {
        stage.phone.tap("app_advanced_settting_layout");
        stage.phone.follow(500);
        Spinner formats = stage.phone.current().findViewById(R.id.time_format_spinner_model);
        for (int i = 0; i < formats.getCount(); i++) {
            if ("yyyy/MM/dd HH:mm:ss".equals(formats.getItemAtPosition(i))) {
                formats.setSelection(i);
            }
        }
        stage.phone.follow(500);

        assertEquals("yyyy/MM/dd HH:mm:ss", TimeFormat.getSavedTag());
        assertEquals("yyyy/MM/dd", TimeFormat.getCurrent().dateFormat);
    }
}
