package app.device2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.AppServices;
import app.device.Device;
import app.media.MediaItem;
import app.media.VideoItem;
import app.playback.DevFileInfo;
import standin.camera.CameraRecordings;

/**
 * Jobs: the camera's recordings listed, several downloaded, and a clip cut out of them and
 * downloaded, as the playback and crop screens ask the download manager (one file, downloaded again
 * after its connection drops, is PlaybackScreensTest's).
 */
public class RecordingsTest extends CameraTest {
    private Device dev;
    private CameraRecordings recordings;
    private Date noon;

    @Before
    public void connect() throws Exception {
        startMediaServices(env);
        dev = env.added();
        // the connect makes the camera's download queue
        for (int t = 0; t < 50 && AppServices.getInstance().mediaScanManager.downloadManager.getDeviceMgr(dev) == null; t++) {
            Thread.sleep(100);
        }
        recordings = env.camera.state.recordings;
        noon = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20260101120000");
    }

    /** The settings, live-view and media services through their start phases, as the app starts them. */
    static void startMediaServices(CameraEnv env) {
        AppServices s = AppServices.getInstance();
        s.sportTrackManager = new app.sport.SportTrackManager(env.context);
        app.service.BaseService[] started = {s.configManager, s.liveVideoService, s.mediaScanManager, s.sportTrackManager,
                app.track2.TrackManager.getInstance(env.context)};
        for (app.service.BaseService service : started) service.onRelease();
        for (app.service.BaseService service : started) service.createSample();
    }

    private File record(int minute, int secs) throws Exception {
        return recordings.record(new Date(noon.getTime() + minute * 60000L), secs, 2000);
    }

    /** Queues the files as the playback and crop screens do, and waits until the album has them all. */
    private void download(List<MediaItem> items) throws Exception {
        for (MediaItem item : items) {
            new File(item.path).delete();
        }
        AppServices.getInstance().mediaScanManager.downloadManager.resumeTasks(items);
        app.download2.DownloadMgr downloads = AppServices.getInstance().mediaScanManager.downloadManager;
        for (MediaItem item : items) {
            for (int t = 0; t < 300 && !inAlbum(item); t++) Thread.sleep(100);
            for (int t = 0; t < 50 && downloads.findTask(item) != null && downloads.findTask(item).active; t++) Thread.sleep(100);
        }
    }

    private static boolean inAlbum(MediaItem item) {
        VideoItem row = AppServices.getInstance().mediaScanManager.videoDao.findByPath(item.path);
        return row != null && row.downloaded;
    }

    @Test
    public void listsTheRecordings() throws Exception {
        record(0, 60);
        record(1, 60);

        AppServices.getInstance().liveVideoService.queryPlaybackList(dev);

        List<DevFileInfo> files = AppServices.getInstance().liveVideoService.getDevVideoFiles(dev);
        assertEquals(2, files.size());
        assertEquals("N_20260101120100_60.mp4", files.get(1).name);
        assertEquals(noon.getTime() / 1000 + 60, files.get(1).startTime);
        assertEquals(noon.getTime() / 1000 + 120, files.get(1).endTime);
    }

    @Test
    public void downloadsSeveral() throws Exception {
        List<MediaItem> items = new ArrayList<>();
        long[] sizes = new long[3];
        for (int i = 0; i < 3; i++) {
            File rec = record(i, 30);
            sizes[i] = rec.length();
            items.add(new VideoItem(rec.getName(), dev));
        }

        download(items);

        for (int i = 0; i < 3; i++) {
            assertTrue(inAlbum(items.get(i)));
            assertEquals(sizes[i], new File(items.get(i).path).length());
        }
    }

    @Test
    public void cutsAClipAndDownloadsIt() throws Exception {
        record(0, 60);
        record(1, 60);
        // half a minute of each recording, as the crop screen names the clip
        VideoItem clip = new VideoItem("L_20260101120030_60_60.mp4", dev);
        List<MediaItem> items = new ArrayList<>();
        items.add(clip);

        download(items);

        assertTrue(inAlbum(clip));
        File cut = new File(env.camera.state.sdDir, clip.name);
        assertArrayEquals(Files.readAllBytes(cut.toPath()), Files.readAllBytes(new File(clip.path).toPath()));
        assertTrue(recordings.ranges.contains("bytes=0-39999"));
    }

    @Test
    public void watermarkDownloadedEarlierCountsAsThere() throws Exception {
        // the title watermark package's folder, left by an earlier start of the app
        new File(app.status.StorageManager.templateDir + "title_1").mkdirs();
        assertTrue(AppServices.getInstance().sportTrackManager.downloadWatermark("http://127.0.0.1/title_1.tar"));
    }
}
