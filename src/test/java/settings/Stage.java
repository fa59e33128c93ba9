package settings;

import android.content.Intent;

import com.bririrex.app.ui.activity.SlideAboutActivity;
import com.cam.pelnoren_app.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.apn.WifiHandler;
import app.core.AppServices;
import app.device.Device;
import app.update3.UpdateManager;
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
        Device device = app.phoneManager.statManager.searchDevices(false, item).get(0);
        device.macAddr = device.bssid = item.bssid;
        device.wifiPassword = password;
        device.ssid = item.ssid;
        if (app.deviceManager.addDevice(device) != 0 || !device.isConnected) {
            throw new AssertionError("camera not added: " + device.sessionState);
        }
        return device;
    }

    /**
     * The user's way to an update: on the about page a tap on the version check (which downloads
     * what it finds), and once the packages are in, a second tap and the dialog's "Update now".
     */
    void updateNow() throws Exception {
        UpdateManager updates = app.updateManager;
        // the Wi-Fi scan the home screen makes, which tells the app what is nearby
        app.phoneManager.statManager.wifiHandler.scanWifi(3_000);
        phone.launch(new Intent(phone.app, SlideAboutActivity.class), 500);
        // the check the app makes by itself on a network change ends first; what it found (not
        // downloaded) opens the dialog at once, and the update screen downloads it
        waitFor(() -> !updates.checking, 10_000);
        if (updates.needDownInfos.isEmpty()) {
            phone.tap("version_check_layout");
            if (!waitFor(() -> !updates.needDownInfos.isEmpty() && !updates.checking
                    && new ArrayList<>(updates.needDownInfos).stream().allMatch(info -> info.isDownload), 10_000)) {
                throw new AssertionError("no update downloaded: " + updates.needDownInfos);
            }
        }
        phone.tap("version_check_layout");
        phone.tap(phone.app.getString(R.string.about_goto_update));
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
