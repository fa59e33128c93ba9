package prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void valueIsKeptInTheAppStoreAsTheTypeItsKeyNames() {
        Prefs.put("remote_last_time_taglong", 1700000000);
        Prefs.put("app_debug_mode_tagboolean", true);

        assertEquals(1700000000L, RuntimeEnvironment.getApplication()
                .getSharedPreferences(Prefs.FILE_NAME, Context.MODE_PRIVATE).getLong("remote_last_time_taglong", 0));
        assertEquals(1700000000L, Prefs.get("remote_last_time_taglong", 0L));
        assertEquals(true, Prefs.getValue("app_debug_mode_tagboolean", false));
        assertEquals("none", Prefs.get("carnumber_save_tagstring", "none"));
    }
}
