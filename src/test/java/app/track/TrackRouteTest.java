package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import android.widget.TextView;

import com.bririrex.app.ui.player.FrameHorizontalShowView;
import com.bririrex.app.ui.widget.VTrackView;
import com.cam.pelnoren_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.core.AppServices;
import app.device.Device;
import app.apn.WifiHandler;
import gps.GpsRmcInfo;
import gps.GpsTrack;
import gps.IntHolder;
import standin.Hosts;
import standin.Phone;

/** Job: a drive the camera recorded is synced to the phone and shown with its route and speed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackRouteTest {
    private final Phone phone = new Phone();
    private Hosts hosts;

    @After
    public void tearDown() {
        hosts.close();
    }

    @Test
    public void recordedDriveShowsItsRouteAndSpeed() throws Exception {
        hosts = new Hosts(phone);
        long start = (System.currentTimeMillis() / 1000 - 90) * 1000;
        // a minute's drive that ended half a minute ago, from 10 to 69 knots
        hosts.camera.state.gps.record(start, 60, 10f);
        String ssid = hosts.ssid();
        String bssid = hosts.bssid();
        hosts.joinCameraWifi();
        AppServices app = Hosts.startServices(phone.app);

        // adding the camera logs in; the track service then syncs its GPS files
        WifiHandler.WifiItem item = new WifiHandler.WifiItem();
        item.ssid = ssid;
        item.bssid = bssid;
        Device dev = app.phoneManager.statManager.searchDevices(false, item).get(0);
        dev.ssid = ssid;
        dev.macAddr = dev.bssid = bssid;
        assertEquals(0, app.deviceManager.addDevice(dev));
        TrackService tracks = app.trackService;
        GpsTrack track = null;
        for (int i = 0; i < 300 && track == null; i++) {
            phone.follow(50);
            track = tracks.findTrackByTime(start + 30000);
            if (track != null && track.alreadyTake == 0) {
                track = null;
            }
        }
        assertNotNull(track);
        GpsRmcInfo fix = null;
        for (int i = 0; i < 100 && fix == null; i++) {
            fix = tracks.findPointByTime(start + 30000);
            Thread.sleep(50);
        }
        assertNotNull(fix);
        // the live view's dashboard over the video
        FrameHorizontalShowView dashboard = new FrameHorizontalShowView(phone.app, null);
        dashboard.setGpsInfoVisibility(true);
        dashboard.onGpsChanged(new IntHolder(2), true);
        dashboard.setLocationData(track);
        dashboard.onSpeedChanged(fix);
        dashboard.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        dashboard.layout(0, 0, 1280, 720);
        VTrackView route = dashboard.findViewById(R.id.track_view);
        for (int i = 0; i < 100 && !route.isTrackReady(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // 40 knots at second 30 is 74 km/h; the drive peaked at 69 knots, 128 km/h
        assertEquals("74", ((TextView) dashboard.findViewById(R.id.drive_speed_view)).getText().toString());
        assertEquals("128.0", ((TextView) dashboard.findViewById(R.id.average_max_speed_circle_view).findViewById(R.id.tv_max_speed)).getText().toString());
        assertTrue(route.isTrackReady());
        Bitmap bitmap = Bitmap.createBitmap(route.getWidth(), route.getHeight(), Bitmap.Config.ARGB_8888);
        route.draw(new Canvas(bitmap));
        int drawn = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                drawn += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue("route drawn: " + drawn, drawn > route.getWidth() / 2);
    }
}
