package app.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** What the names of the camera's files say: their kind and the time they start. */
@RunWith(RobolectricTestRunner.class)
public class CameraFileNameTest {
    private static long time(String stamp) throws Exception {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(stamp).getTime();
    }

    @Test
    public void aClipIsACropAndStartsAtItsTime() throws Exception {
        VideoItem clip = new VideoItem("L_20260101120030_60.mp4", "/sd/");

        assertEquals(3, clip.type);
        assertEquals(time("20260101120030"), clip.createTime);
        assertEquals(60000, clip.duration);
    }

    @Test
    public void kindsByPrefix() {
        assertEquals(1, new VideoItem("N_20260101120000_60.mp4", "/sd/").type);
        assertEquals(0, new VideoItem("G_20260101120000_10.mp4", "/sd/").type);
        assertEquals(0, new ImageItem("G_20260101120000.JPG", "/sd/").type);
        assertEquals(4, new VideoItem("movie.mp4", "/sd/").type);
    }

    @Test
    public void rearCameraFiles() {
        assertEquals(true, MediaItem.isRearFile("N_20260101120000_60_A.mp4"));
        assertEquals(false, MediaItem.isRearFile("N_20260101120000_60.mp4"));
    }
}
