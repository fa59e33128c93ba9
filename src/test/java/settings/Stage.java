package settings;

import java.util.concurrent.Callable;

import app.apn.WifiHandler;
import app.core.AppServices;
import app.device.Device;
import standin.Hosts;
import standin.Phone;

/**
 * The camera and cloud stand-ins on loopback, the app's address settings pointed at them, the
 * phone on the camera's Wi-Fi, and the app's services started as the app starts them.
 */
final class Stage extends Hosts {
    final AppServices app;

    Stage() throws Exception {
        super(new Phone());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        joinCameraWifi();
        app = startServices(phone.app);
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
}
