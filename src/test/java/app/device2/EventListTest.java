package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.core.AppServices;
import app.device.Device;
import app.download2.DownloadMgr;
import app.media.MediaItem;
import app.media.VideoItem;

/** Job: the camera's events are listed when it connects, and the user deletes one. */
public class EventListTest extends CameraTest {

    private void event(String name) throws Exception {
        Files.write(new File(env.camera.state.sdDir, name).toPath(), new byte[4096]);
        env.camera.state.events.add(new JSONObject().put("imgname", "").put("svideoname", name)
                .put("svideosize", 4096).put("sstarttime", 1000).put("sendtime", 1010).put("bvideoname", ""));
    }

    @Test
    public void listsTheEventsAndDeletesOne() throws Exception {
        event("R_20260101120000_10.mp4");
        event("R_20260101121000_10.mp4");

        RecordingsTest.startMediaServices(env);
        Device dev = env.added();
        DownloadMgr downloads = AppServices.getInstance().mediaScanManager.downloadManager;
        VideoItem first = new VideoItem("R_20260101120000_10.mp4", dev);
        VideoItem second = new VideoItem("R_20260101121000_10.mp4", dev);
        for (int t = 0; t < 200 && !downloads.isTaskDownloading(second); t++) Thread.sleep(100);
        assertTrue(downloads.isTaskDownloading(first));
        assertTrue(downloads.isTaskDownloading(second));

        List<MediaItem> delete = new ArrayList<>();
        delete.add(first);
        downloads.stopTasks(delete);
        for (int t = 0; t < 50 && env.camera.state.events.size() > 1; t++) Thread.sleep(100);

        assertEquals(1, env.camera.state.events.size());
        assertFalse(new File(env.camera.state.sdDir, first.name).exists());
        assertFalse(downloads.isTaskDownloading(first));
    }
}
