// The hosts the app talks to in a run (the host's part, shared by the start command and the tests):
// the camera and cloud stand-ins on free loopback ports, the app's address settings pointed at them
// (Addresses), the phone (Phone) on its home Wi-Fi or the camera's, and the app's services started
// as the app starts them.
package standin;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.core.AppServices;
import config.Constants;
import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

public class Hosts {
    /** The phone's home Wi-Fi, with no camera in range. */
    public static final String HOME_SSID = "HomeWifi";
    public static final String HOME_BSSID = "02:00:00:00:00:01";

    public final Phone phone;
    public final CameraStandIn camera;
    public final CloudStandIn cloud = new CloudStandIn();

    /** The camera's card in a new folder of the test's temp dir. */
    public Hosts(Phone phone) throws Exception {
        this(phone, RuntimeEnvironment.getTempDirectory().create("camera-sd").toFile());
    }

    public Hosts(Phone phone, File sd) throws Exception {
        this.phone = phone;
        camera = new CameraStandIn(sd, Constants.UDP_PAYLOAD).start();
        try {
            cloud.start();
            Addresses.pointAt(phone.app, camera, cloud);
        } catch (Exception e) {
            close(); // a start that fails leaves nothing running for the next one
            throw e;
        }
    }

    public void joinHomeWifi() {
        phone.joinWifi(HOME_SSID, HOME_BSSID, Collections.singletonList(Phone.network(HOME_SSID, HOME_BSSID)));
    }

    /** The camera's Wi-Fi name. */
    public String ssid() {
        return camera.state.maintenance.wifiSsid;
    }

    public String bssid() {
        return camera.state.macAddr.toLowerCase();
    }

    /** The networks the phone sees: the camera's. */
    public List<ScanResult> around() {
        return Collections.singletonList(Phone.network(ssid(), bssid()));
    }

    public void joinCameraWifi() {
        phone.joinWifi(ssid(), bssid(), around());
    }

    /**
     * The app's services, created and started as the app's start creates and starts them, in a
     * fresh process: the camera message handlers (ProtocolManager's cache) are made anew, so they
     * reach these services.
     */
    public static AppServices startServices(Context context) {
        AppServices.getInstance().reset();
        app.service.ProtocolManager.getInstance().handlers.clear();
        AppServices app = AppServices.getInstance();
        app.context = context;
        app.handler = new Handler(Looper.getMainLooper());
        app.createManagers();
        app.initAll();
        return app;
    }

    public void close() {
        cloud.stop();
        camera.stop();
    }
}
