package app.track2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Addresses;
import standin.Hosts;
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
        Addresses.pointAt(RuntimeEnvironment.getApplication(), cloud);
        // the app starts its services and logs on by itself; the log-on starts the track sync
        Hosts.startServices(RuntimeEnvironment.getApplication());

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
