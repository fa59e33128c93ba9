package app.device2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.net.InetAddress;
import java.nio.file.Files;

import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device3.PhoneManager;
import app.locale.TimeFormat;
import config.Constants;
import standin.camera.CameraStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The camera stand-in on loopback, the app's camera settings pointed at it, the phone joined to
 * the camera's Wi-Fi, and the phone and device managers through their start phases.
 */
class CameraEnv {
    static final String SSID = "SampleCam_0001";
    static final String BSSID = "00:11:22:33:44:55";

    final Context context = RuntimeEnvironment.getApplication();
    final CameraStandIn camera;
    final DeviceManager2 devices;
    final PhoneManager phone;

    CameraEnv() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File sd = Files.createTempDirectory("camera-sd").toFile();
        camera = new CameraStandIn(sd, Constants.UDP_PAYLOAD).start();
        Constants.CAMERA_IP = camera.host;
        Constants.DEFAULT_PORT = camera.httpPort();
        Constants.UDP_PORT = camera.udpPort();
        joinCameraWifi("127.0.0.1");

        AppServices services = AppServices.getInstance();
        services.context = context;
        services.phoneManager = phone = new PhoneManager(context);
        services.deviceManager = devices = new DeviceManager2(context);
        Services.others(services, context);
        TimeFormat.loadFormats(context);
        // The app's first start phase, for the services a connect reads.
        services.configManager.onRelease();
        services.mediaScanManager.onRelease();
        services.liveVideoService.onRelease();
        phone.onRelease();
        devices.onRelease();
        phone.createSample();
        devices.createSample();
        devices.removeDevices(new ArrayList<>(devices.getDevices()));
        AppConfig.thirdPartyMode = false;
    }

    /** The phone's Wi-Fi: connected to the camera's access point, at the given IPv4 address. */
    void joinCameraWifi(String ip) throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
    }

    /** The camera as the device search finds it on its own Wi-Fi. */
    Device found() {
        Device dev = phone.statManager.searchDevices(false, phone.currentPair).get(0);
        dev.ssid = SSID;
        dev.bssid = BSSID;
        return dev;
    }

    /** A camera added (logged in) through the device manager. */
    Device added() {
        Device dev = found();
        if (devices.addDevice(dev) != 0 || !dev.isConnected) {
            throw new AssertionError("camera not added: " + dev.sessionState);
        }
        return dev;
    }

    void close() {
        camera.stop();
        AppServices.getInstance().reset();
    }
}
