package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import com.bririrex.app.ui.activity.SlideSettingActivity;
import com.cam.pelnoren_app.R;

import app.status.StorageManager;

/** The app's advanced settings: the cache's size is shown, and clearing it empties it. */
@RunWith(RobolectricTestRunner.class)
public class AppCacheClearTest {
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
    public void theCacheIsCleared() throws Exception {
        // the start-up's clean of the app's folder (ThumbCache.clearInexistentFolders) has run
        stage.waitFor(() -> !new File(StorageManager.tmpDir).exists(), 5_000);
        File cached = new File(StorageManager.cacheDir, "thumb.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        stage.phone.launch(new Intent(stage.phone.app, SlideSettingActivity.class), 1000);
        stage.phone.tap("app_advanced_settting_layout");
        stage.phone.follow(500);
        TextView size = stage.phone.current().findViewById(R.id.cache_size_text);
        assertTrue(stage.waitFor(() -> size.getText().toString().endsWith("KB"), 5_000));

        stage.phone.tap("clear_cache_ly");
        stage.phone.follow(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(stage.waitFor(() -> "0B".equals(size.getText().toString()), 5_000));
        assertFalse(cached.exists());
        assertEquals(0, stage.app.phoneManager.storageManager.getCacheSize());
    }
}
