package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

import app.core.AppServices;
import app.device.Device;
import config.Constants;
import gps.GpsRmcInfo;
import gps.GpsTrack;
import gps.IntHolder;
import standin.camera.CameraStandIn;

/** Job: a drive the camera recorded is synced to the phone and shown with its route and speed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackRouteTest {
    private CameraStandIn camera;

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void recordedDriveShowsItsRouteAndSpeed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        camera = new CameraStandIn(Files.createTempDirectory("camera-sd").toFile(), Constants.UDP_PAYLOAD).start();
        long start = (System.currentTimeMillis() / 1000 - 90) * 1000;
        // a minute's drive that ended half a minute ago, from 10 to 69 knots
        camera.state.gps.record(start, 60, 10f);
        Constants.CAMERA_IP = camera.host;
        Constants.DEFAULT_PORT = camera.httpPort();
        Constants.UDP_PORT = camera.udpPort();
        joinCameraWifi(context);
        AppServices.getInstance().reset();
        AppServices app = AppServices.getInstance();
        app.context = context;
        app.handler = new Handler(Looper.getMainLooper());
        app.createManagers();
        app.initAll();

        // adding the camera logs in; the track service then syncs its GPS files
        Device dev = app.deviceManager.statManager.searchDevices(false, app.deviceManager.currentPair).get(0);
        dev.ssid = "SampleCam_0001";
        dev.bssid = "00:11:22:33:44:55";
        assertEquals(0, app.userManager.addDevice(dev));
        TrackService tracks = app.downloadManager;
        GpsTrack track = null;
        for (int i = 0; i < 300 && track == null; i++) {
            Thread.sleep(50);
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
        FrameHorizontalShowView dashboard = new FrameHorizontalShowView(context, null);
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
        assertEquals("128.0", ((TextView) dashboard.findViewById(R.id.tv_max_speed)).getText().toString());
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

    /** The phone's Wi-Fi joined to the camera's access point. */
    private static void joinCameraWifi(Context context) throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("SampleCam_0001");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
    }
}
