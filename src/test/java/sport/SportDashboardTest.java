package sport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.cam.pelnoren_app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.device3.PhoneManager;
import app.player.AbsMediaPlayer;
import app.sport.SportFileUtils;
import app.status.StorageManager;
import gps.GpsRmcInfo;
import standin.camera.CameraGps;

/** Job: a local video plays with the sport dashboard showing its G-sensor and speed values. */
@RunWith(RobolectricTestRunner.class)
public class SportDashboardTest {

    @Test
    public void localVideoShowsItsGsensorAndSpeed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new PhoneManager(context); // the app's storage folders, as its start sets them
        File video = new File(context.getFilesDir(), "N_20240101120000_10.mp4");
        video.createNewFile();
        // the drive the camera logged while it recorded the video, kept as the video's sport data
        File recorded = new CameraGps(Files.createTempDirectory("gps").toFile())
                .record(SportFileUtils.parseTimestamp("20240101120000"), 10, 10f);
        File data = new File(StorageManager.sportCacheDir + "normal_20240101120000_10.gpx");
        FileUtils.createIfNoExists(StorageManager.sportCacheDir);
        FileUtils.copyFile(recorded.getPath(), data.getPath());
        try (FileWriter w = new FileWriter(data, true)) {
            w.write("$GPSENDTIME,1\n");
        }

        // sized and fixed over the video as the local player sets it up
        SportHandlerView dashboard = new SportHandlerView(context);
        dashboard.setViewWidthAndHight(1280, 720);
        dashboard.setFixationView(true);
        TestPlayer player = new TestPlayer(context);
        SportHandlerMgr sport = new SportHandlerMgr(dashboard, null, player);
        final boolean[] shown = {false};
        sport.startAnalyseData(video.getPath(), null, 10000, res -> shown[0] = (Boolean) res);
        player.position = 3500;
        long until = System.currentTimeMillis() + 10000;
        while (!sport.dataReady && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        // the record of second 3: 13 knots is 24 km/h; G-sensor x 130, y -200 milli-g
        assertEquals(true, shown[0]);
        assertEquals("24", ((TextView) dashboard.findViewById(R.id.drive_speed_view)).getText().toString());
        assertEquals("0.13  -0.20", ((TextView) dashboard.findViewById(R.id.sensor_dial_view)).getText().toString());
    }

    @Test
    public void keptRouteArchiveAnswersOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new PhoneManager(context);
        File video = new File(context.getFilesDir(), "N_20240202120000_10.mp4");
        video.createNewFile();
        // the route's archive, fetched before, is still on the phone
        FileUtils.createIfNoExists(StorageManager.sportTmpDir);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(StorageManager.sportTmpDir + "N_20240202120000_10.zip"))) {
            zip.putNextEntry(new ZipEntry("normal_20240202120000_10.gpx"));
            zip.write("$GPSENDTIME,1\n".getBytes());
        }
        SportHandlerMgr sport = new SportHandlerMgr(new SportHandlerView(context), null, new TestPlayer(context));
        List<Object> answers = new CopyOnWriteArrayList<>();
        sport.analyseVideoData(video.getPath(), "http://127.0.0.1:1/N_20240202120000_10.zip", 10000, answers::add);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("[true]", answers.toString());
    }

    @Test
    public void failedRouteDownloadAnswersFalse() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "route.zip");
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // nothing listens on port 1, so the connection is refused
        SportFileUtils.downloadSportFile("http://127.0.0.1:1/route.zip", out, answers::add);
        assertEquals(false, answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void shortRouteFileAnswersFalse() throws Exception {
        // the route's address answers a short error text instead of an archive
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"errcode\":-1}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "route.zip");
            BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
            SportFileUtils.downloadSportFile("http://127.0.0.1:" + server.getAddress().getPort() + "/route.zip", out, answers::add);
            assertEquals(false, answers.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clipsCutOneAfterAnotherKeepTheirPlaybackPoints() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new PhoneManager(context);
        FileUtils.createIfNoExists(StorageManager.sportCacheDir);
        // the temp file's folder, named when the class was first loaded in an earlier case
        java.lang.reflect.Field temp = SportHandlerMgr.class.getDeclaredField("tempGpxPath");
        temp.setAccessible(true);
        new File((String) temp.get(null)).getParentFile().mkdirs();
        SportHandlerMgr sport = new SportHandlerMgr(new SportHandlerView(context), null, new TestPlayer(context));
        // a first cut is closed unsaved, then two cuts are saved one after the other
        sport.appendTrackPoint(new GpsRmcInfo("$GPRMC,115000.000,A,3150.0000,N,11710.0000,E,13.0,0.0,030324,,,A*00"), true);
        sport.closeWriter();
        for (String time : new String[]{"120000", "121000"}) {
            sport.appendTrackPoint(new GpsRmcInfo("$GPRMC," + time + ".000,A,3150.0000,N,11710.0000,E,13.0,0.0,030324,,,A*00"), true);
            sport.saveGpxFile("N_20240303" + time + "_10.mp4");
            File saved = new File(StorageManager.sportCacheDir + "normal_20240303" + time + "_10.gpx");
            for (int i = 0; i < 50 && !saved.exists(); i++) Thread.sleep(100);
            assertEquals(true, saved.exists() && new String(Files.readAllBytes(saved.toPath())).contains(time + ".000"));
        }
    }

    /** The video's player: it is at position and plays on (the app's players give the played time as getDuration). */
    static class TestPlayer extends AbsMediaPlayer {
        long position;

        TestPlayer(Context context) {
            super(null, context);
            setState(PlayerState.PLAYER_PLAYING);
        }

        @Override public boolean setDataSource(String path) { return true; }
        @Override public long getCurrentPosition() { return 10000; }
        @Override public long getDuration() { return position; }
        @Override public void play() { }
        @Override public void prepare() { }
        @Override public void pause() { }
        @Override public void stop() { }
        @Override public void seekTo(long pos) { position = pos; }
        @Override public boolean isPlaying() { return true; }
        @Override public boolean isPaused() { return false; }
        @Override public void release() { }
        @Override public int getIntOption(String name, int defValue) { return defValue; }
    }
}
