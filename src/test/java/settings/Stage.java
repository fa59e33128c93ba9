package settings;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.apn.WifiHandler;
import app.core.AppServices;
import app.device.Device;
import app.serverapi.ServerApiConfig;
import config.Constants;
import standin.Addresses;
import standin.Phone;
import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

/**
 * The camera and cloud stand-ins on loopback, the app's address settings pointed at them, the
 * phone on the camera's Wi-Fi, and the app's services started as the app starts them.
 */
final class Stage {
    final CameraStandIn camera;
    final CloudStandIn cloud;
    final Phone phone = new Phone();
    final AppServices app;

    Stage() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        camera = new CameraStandIn(Files.createTempDirectory("camera-sd").toFile(), Constants.UDP_PAYLOAD).start();
        cloud = new CloudStandIn();
        cloud.start();
        Addresses.pointAt(phone.app, camera, cloud);
        ServerApiConfig.configure(cloud.apiPrefix(), cloud.apiPrefix(), null, null, null, null, false, false);
        joinCameraWifi();
        AppServices.getInstance().reset();
        app = AppServices.getInstance();
        app.context = phone.app;
        app.handler = new Handler(Looper.getMainLooper());
        app.createManagers();
        app.initAll();
    }

    String ssid() {
        return camera.state.maintenance.wifiSsid;
    }

    String bssid() {
        return camera.state.macAddr.toLowerCase();
    }

    List<ScanResult> around() {
        return Collections.singletonList(Phone.network(ssid(), bssid()));
    }

    void joinCameraWifi() {
        phone.joinWifi(ssid(), bssid(), around());
    }

    /** The camera added as the device search adds it once the phone is on its Wi-Fi. */
    Device addCamera(String password) {
        WifiHandler.WifiItem item = new WifiHandler.WifiItem();
        item.ssid = ssid();
        item.bssid = bssid();
        Device device = app.deviceManager.statManager.searchDevices(false, item).get(0);
        device.macAddr = device.bssid = item.bssid;
        device.wifiPassword = password;
        device.ssid = item.ssid;
        if (app.userManager.addDevice(device) != 0 || !device.isConnected) {
            throw new AssertionError("camera not added: " + device.sessionState);
        }
        return device;
    }

    /** Runs the main thread until the condition holds (the app's background work goes on meanwhile). */
    boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            phone.follow(50);
        }
        return true;
    }

    void close() {
        cloud.stop();
        camera.stop();
    }
}
