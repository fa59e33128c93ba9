package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncUtilsTest {
    @Test
    public void isUrlTakesAFullAddress() {
        assertTrue(AsyncUtils.isUrl("http://127.0.0.1:8080/files/a.mp4"));
        assertTrue(AsyncUtils.isUrl("www.example.com/help"));
        assertFalse(AsyncUtils.isUrl("/sdcard/DCIM/a.mp4"));
    }
}
