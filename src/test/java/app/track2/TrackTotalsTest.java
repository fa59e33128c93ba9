package app.track2;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import app.core.AppServices;
import app.serverapi.ServerApiConfig;
import standin.cloud.CloudStandIn;

/** Job: once the user has logged on, the driving totals and day scores come from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class TrackTotalsTest {
    private final CloudStandIn cloud = new CloudStandIn();

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void logOnSyncsTheTrackTotals() throws Exception {
        cloud.start();
        long day = 24L * 3600 * 1000;
        long today = System.currentTimeMillis() / day * day;
        cloud.tracks.addDrive(today - 3 * day, 1800, 25000, 90);
        cloud.tracks.addDrive(today - 2 * day, 1200, 15000, 70);
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cacheRoot");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "config.info"))) {
            w.write("server_api_pre_http=" + cloud.apiPrefix() + "\nserver_api_pre_https=" + cloud.apiPrefix() + "\n");
        }
        ServerApiConfig.configure(cloud.apiPrefix(), cloud.apiPrefix(), null, null, null, null, false, false);
        AppServices.getInstance().reset();
        AppServices app = AppServices.getInstance();
        app.context = RuntimeEnvironment.getApplication();
        app.handler = new Handler(Looper.getMainLooper());
        app.createManagers();
        // the app starts its services and logs on by itself; the log-on starts the track sync
        app.initAll();

        TrackManager tracks = TrackManager.getDefault();
        for (int i = 0; i < 200 && tracks.totalInfo.totalMileage == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(40000, tracks.totalInfo.totalMileage);
        assertEquals(3000 * 1000L, tracks.totalInfo.totalTime);
        assertEquals(2, tracks.totalInfo.totalBrakesNum);
        assertEquals(80, tracks.totalInfo.driveScore);
        assertEquals("Smooth driving", tracks.totalInfo.driveComment);
    }
}
