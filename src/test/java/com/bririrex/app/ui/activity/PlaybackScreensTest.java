package com.bririrex.app.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.ui.widget.CropVideoView;
import com.cam.pelnoren_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.apn.WifiHandler;
import app.core.AppServices;
import app.device.Device;
import app.download2.DownloadMgr;
import app.locale.TimeFormat;
import app.media.VideoItem;
import app.player.PlayerConst;
import standin.Hosts;
import standin.Phone;
import standin.camera.CameraStandIn;

/** The camera's recordings on the playback screens, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
    private final Phone phone = new Phone();
    private Hosts hosts;
    private CameraStandIn camera;
    private Device dev;
    private Date noon;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts(phone);
        camera = hosts.camera;
        hosts.joinCameraWifi();
        AppServices app = Hosts.startServices(phone.app);
        WifiHandler.WifiItem item = new WifiHandler.WifiItem();
        item.ssid = hosts.ssid();
        item.bssid = hosts.bssid();
        dev = app.phoneManager.statManager.searchDevices(false, item).get(0);
        dev.macAddr = dev.bssid = hosts.bssid();
        dev.wifiPassword = "12345678";
        dev.ssid = hosts.ssid();
        if (app.deviceManager.addDevice(dev) != 0 || !dev.isConnected) {
            throw new AssertionError("camera not added: " + dev.sessionState);
        }
        noon = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20260101120000");
    }

    @After
    public void tearDown() {
        if (hosts == null) {
            return; // the hosts did not start: the set-up's error is the one to report
        }
        try {
            while (phone.current() != null) { // a live view lets go of its stream before the camera stops
                phone.current().finish();
                phone.follow(0);
            }
        } finally {
            hosts.close();
        }
    }

    private File record(int minute, int secs) throws Exception {
        return camera.state.recordings.record(new Date(noon.getTime() + minute * 60000L), secs, 2000);
    }

    private Intent open(Class<? extends Activity> screen) {
        return new Intent(phone.app, screen).putExtra("extra_uuid", dev.devUuid).putExtra("extra_bssid", dev.bssid);
    }

    /** The camera's file list, as the live view's download menu opens it. */
    private Intent list() {
        return open(PlaybackVideoListActivity.class).putExtra("is_special_config_cam", true)
                .putExtra("is_from_camerasfragment", true);
    }

    private static boolean inAlbum(VideoItem item) {
        VideoItem row = AppServices.getInstance().mediaScanManager.videoDao.findByPath(item.path);
        return row != null && row.downloaded;
    }

    @Test
    public void theListShowsTheRecordings() throws Exception {
        record(0, 60);
        record(1, 60);

        phone.launch(list(), 3000);

        List<String> screen = phone.screen();
        assertTrue(screen.toString(), screen.contains("[PlaybackVideoListActivity]"));
        assertTrue(screen.toString(), screen.contains("12:00:00 (tv_time)"));
        assertTrue(screen.toString(), screen.contains("12:01:00 (tv_time)"));
    }

    @Test
    @Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
    public void downloadsTheOpenRecordingAgainAfterTheConnectionDrops() throws Exception {
        File rec = record(0, 60);
        byte[] bytes = Files.readAllBytes(rec.toPath()); // a downloaded file leaves the camera's card
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        phone.launch(list(), 3000);
        phone.tap("12:00:00");
        assertTrue(phone.follow(2000) instanceof PlaybackDownOneFileActivity);
        camera.state.recordings.dropNextAfter(rec.length() / 3);

        phone.tap("surface_view"); // a touch on the video brings up its controls
        assertTrue(phone.screen().toString(), phone.screen().contains("Download"));
        assertTrue(phone.screen().toString(), phone.screen().contains("01:00 (tv_total_video_time)"));
        phone.tap("down_layout");

        VideoItem item = new VideoItem(rec.getName(), dev);
        assertTrue(LiveScreens.waitFor(() -> inAlbum(item), 30_000));
        assertArrayEquals(bytes, Files.readAllBytes(new File(item.path).toPath()));
    }

    @Test
    @Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
    public void pausesAnotherCamerasDownloadsWhileARecordingIsOpen() throws Exception {
        record(0, 60);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        DownloadMgr downloads = AppServices.getInstance().mediaScanManager.downloadManager;
        Device other = new Device(); // a second camera, not in reach, with a recording queued
        downloads.createDeviceMgr(other, false);
        VideoItem queued = new VideoItem("N_20260101110000_60.mp4", other);
        downloads.addTasks(other, Collections.singletonList(queued), false, false);
        assertTrue(downloads.getDeviceMgr(other).containsFile(queued));

        phone.launch(list(), 3000);
        phone.tap("12:00:00");
        assertTrue(phone.follow(2000) instanceof PlaybackDownOneFileActivity);
        assertFalse(downloads.getDeviceMgr(other).containsFile(queued));
    }

    @Test
    @Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
    public void cutsAClipAndDownloadsIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        TimeFormat.loadFormats(phone.app); // as the splash screen does
        PlayerConst.avDataPort = camera.streamPort();
        Activity live = phone.launch(open(LivePlayerActivity.class), 3000);
        assertTrue(LiveScreens.waitFor(() -> camera.state.recordings.listed > 0, 10_000)); // the live view asks
        // the camera records two clips while the user is in its file list; back in the live view,
        // the time bar has them, and its cut button opens the crop screen
        record(0, 60);
        record(1, 60);
        phone.tap("menu_down_file");
        assertTrue(phone.followTo(PlaybackVideoListActivity.class, null) instanceof PlaybackVideoListActivity);
        phone.back();
        assertTrue(phone.followTo(LivePlayerActivity.class, null) == live);
        assertTrue(LiveScreens.waitFor(() -> live.findViewById(R.id.timeseek_bar).isEnabled(), 10_000));
        live.findViewById(R.id.menu_palyback_2k_crop_btn).performClick();
        VideoCropActivity crop = (VideoCropActivity) phone.followTo(VideoCropActivity.class, null);
        assertTrue(LiveScreens.waitFor(() -> crop.cropSeekBar.maxTime > 0, 10_000)); // its time bar has them
        assertTrue(!crop.findViewById(R.id.crop_video_finish_text).isShown()); // nothing downloaded yet
        View screen = crop.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        // the user taps the time bar a third along, and the screen shows that time of the two
        // recordings and plays from it 5 s later; its download button is enabled 1.5 s after the
        // picture has buffered
        View bar = crop.findViewById(R.id.total_scale_view);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        float x = at[0] + bar.getWidth() / 3f, y = at[1] + bar.getHeight() / 2f;
        crop.cropSeekBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        crop.cropSeekBar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        shown.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        TextView time = crop.findViewById(R.id.time_current);
        long chosen = (shown.parse(time.getText().toString()).getTime() - noon.getTime()) / 1000;
        assertTrue(time.getText().toString(), chosen >= 35 && chosen <= 45);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        phone.tap("crop_video_down_btn_layout"); // the player reads the clip through the screen's loopback proxy, which keeps it

        // the screen shows where the cut starts, where the player is, and its length: to the end of
        // the second recording; the camera cuts that clip, and the screen shows it downloaded whole
        long start = (shown.parse(time.getText().toString()).getTime() - noon.getTime()) / 1000;
        assertTrue(time.getText().toString(), start >= chosen && start <= chosen + 10);
        String length = ((TextView) crop.findViewById(R.id.corp_end_time_text)).getText().toString();
        assertEquals(String.format(Locale.US, "%02d:%02d", (120 - start) / 60, (120 - start) % 60), length);
        VideoItem[] saved = new VideoItem[1];
        assertTrue(LiveScreens.waitFor(() -> {
            for (VideoItem row : AppServices.getInstance().mediaScanManager.videoDao.queryAll()) {
                if (row.name.startsWith("L_202601011200") && row.downloaded) saved[0] = row;
            }
            return saved[0] != null;
        }, 30_000));
        File cut = new File(camera.state.sdDir, String.format(Locale.US, "L_20260101120%03d_%d.flv", start / 60 * 100 + start % 60, 120 - start));
        assertArrayEquals(Files.readAllBytes(cut.toPath()), Files.readAllBytes(new File(saved[0].path).toPath()));
        assertTrue(LiveScreens.waitFor(() -> crop.findViewById(R.id.crop_video_finish_text).isShown(), 10_000)); // the screen turns to "downed" after the row is saved
        assertEquals(length, ((TextView) crop.findViewById(R.id.corp_downed_time_text)).getText().toString());
        phone.tap("surface_view"); // a touch on the video stops it and offers to play it again
        assertTrue(((CropVideoView) crop.findViewById(R.id.corpvideoView)).isPlayClicked());
    }

    @Test
    @Config(shadows = {standin.ValidSurfaceShadow.class, standin.VideoSizeShadow.class})
    public void savesThePartDownloadedAsTheCutWhenTheDownloadIsFinishedEarly() throws Exception {
        File rec = record(0, 60);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        AppServices.getInstance().liveVideoService.queryPlaybackList(dev); // as the recordings list does
        camera.state.recordings.stallNextAfter(rec.length() / 3);
        // as the playback screen's download button opens it; its player reads the recording through the screen's loopback proxy
        Activity crop = phone.launch(open(PlaybackCropDownActivity.class).putExtra("key_playback_name", rec.getName())
                .putExtra("key_video_cover_url", dev.buildUrl("N_20260101120000_60_T.jpg")), 3000);
        // the camera has sent a third of the recording when the user ends the download
        TextView downloaded = crop.findViewById(R.id.tv_down_progress);
        for (int i = 0; i < 50 && !downloaded.getText().toString().endsWith("00:20"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        phone.tap("btn_finish_download");

        // a third of the 60 s recording, saved as a 20 s clip
        VideoItem item = new VideoItem("N_20260101120000_20.mp4", dev);
        assertTrue(LiveScreens.waitFor(() -> inAlbum(item), 15_000));
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(rec.toPath()), (int) rec.length() / 3),
                Files.readAllBytes(new File(item.path).toPath()));
    }
}
