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

import java.io.File;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        if (hosts != null) hosts.close();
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

    private GpsTrack trackOf(long start, int fixes) throws Exception {
        GpsTrack track = new GpsTrack(phone.app.getCacheDir() + "/", start, 60000);
        track.create();
        try (PrintWriter w = new PrintWriter(new File(track.getTrackFilePath()))) {
            for (int i = 0; i < fixes; i++) {
                w.println("$GPRMC,120000.000,A,3012." + (1000 + i % 9000) + ",N,12000.0000,E,10.0,90.0,010124,,,A*00");
            }
        }
        return track;
    }

    @Test
    public void supersededRouteDoesNotAnswerForTheNewOne() throws Exception {
        GpsTrack older = trackOf(1700000000000L, 100000);
        GpsTrack newer = trackOf(1700000600000L, 300000);
        VTrackView route = new VTrackView(phone.app, null);
        route.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        route.layout(0, 0, 400, 300);
        route.setTrack(older, true);
        Thread.sleep(20);
        // a new route is set while the older one is still being read
        route.setTrack(newer, true);
        List<Boolean> readyAtCallback = new CopyOnWriteArrayList<>();
        route.setCallback(ok -> readyAtCallback.add(route.isTrackReady()));
        for (int i = 0; i < 600 && readyAtCallback.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("[true]", readyAtCallback.toString());
    }

    @Test
    public void resizedViewRefitsItsRoute() throws Exception {
        VTrackView route = new VTrackView(phone.app, null);
        route.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        route.layout(0, 0, 200, 150);
        // a route running north, drawn as a line down the view's middle
        route.setTrack(trackOf(1700001200000L, 100), true);
        for (int i = 0; i < 100 && !route.isTrackReady(); i++) Thread.sleep(50);
        // the view is turned and laid out larger
        route.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        route.layout(0, 0, 400, 300);
        for (int i = 0; i < 100 && !route.isTrackReady(); i++) Thread.sleep(50);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        route.draw(new Canvas(bitmap));
        // the route reaches down into the larger view's lower part
        int low = 0;
        for (int x = 0; x < 400; x++) low += bitmap.getPixel(x, 250) != 0 ? 1 : 0;
        assertTrue("drawn at y 250: " + low, low > 0);
    }
}
