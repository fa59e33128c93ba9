// The start command (README, "Start the app"): the host's part of running the app and no more. It
// starts the camera and cloud stand-ins on loopback, points the app's camera and cloud address
// settings at them, puts the phone on Wi-Fi with the camera in range, taps the app's icon (the
// manifest's launcher activity) under Robolectric, follows the activities the app starts, then
// prints what the screen shows and writes a PNG of it, after the start and after each step a
// person asks for:
//   mvn -o -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
//       -Dlaunch.steps='tap:home_tab_album;back' [-Dlaunch.join=camera] [-Dlaunch.deny=true]
//       [-Dlaunch.open=<activity action>, e.g. com.cam.pelnoren_app.DeviceInfoAct, the camera
//       module's home, with its own camera stand-in]
// Steps, separated by ';': tap:<view id name or text>[=<x>,<y>] (a touch at its centre, or at
// that point, fractions of its width and height; a phrase within a text, a link in it, is touched
// where it shows; a view off the screen is scrolled into view, if a scrolling parent holds it),
// drag:<view id name or text>=[<from>->]<to> (a finger moved along it from its centre or from
// <from>; each point x or x,y, a fraction of its width and height, 0.0-1.0, or pixels from where
// the finger took hold, e.g. =0.3, =-300, =0.95->0.5, =0.5,0.9->0.5,0.1), type:<id name or
// hint>=<text>, menu:<menu item id name>, back, turn:<land or port> (the phone turned on its side
// or upright), restart (the app closed and started again from its icon), wait:<seconds>,
// wifi:camera or wifi:home (the phone leaves its Wi-Fi and joins the camera's, under the name the
// camera gives it now, or the home network, as a person does in the system's Wi-Fi settings,
// which open when the app asks for them; off the camera's Wi-Fi the camera is out of reach),
// event[:gsensor or snapshot] (the camera records an event). Pictures go to target/launch/NN-<step>.png.
// -Dlaunch.drive=<seconds>: the camera stand-in has recorded a drive of that length that ended now
// (loop recordings of a minute and its GPS log on its card, target/launch/camera-sd).
// -Dlaunch.rear=true: a rear camera is plugged in to the camera.
package standin;

import android.app.Activity;
import android.net.wifi.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ValidSurfaceShadow.class, VideoSizeShadow.class,
        PhoneMedia.Retriever.class, PhoneMedia.Extractor.class, PhoneMedia.Muxer.class, GpuImageShadow.class})
public class Launcher {
    /**
     * The phone's address on the camera's Wi-Fi: loopback, where the camera stand-in answers a
     * broadcast to the subnet's .255; on the home network, a loopback subnet with no camera.
     */
    private static final String ON_CAMERA_WIFI = "127.0.0.2", ON_HOME_WIFI = "127.0.1.2";

    private final File out = new File(System.getProperty("launch.out", "target/launch"));
    private int shot;
    private standin.dvr.DvrCamera dvr;
    private Hosts hosts;

    @Test
    public void launch() throws Exception {
        Phone phone = new Phone();
        hosts = new Hosts(phone, new File(out, "camera-sd"));
        PhoneMedia.install();
        try {
            // newer releases in the cloud stand-in: -Dlaunch.firmware=<version> for the camera's
            // model, -Dlaunch.app=<version> for the app
            if (!System.getProperty("launch.firmware", "").isEmpty()) {
                hosts.cloud.updates.publish(hosts.camera.state.model, System.getProperty("launch.firmware"), 100_000);
            }
            if (!System.getProperty("launch.app", "").isEmpty()) {
                hosts.cloud.updates.publish(app.core.AppConfig.productType.getAppModel(), System.getProperty("launch.app"), 100_000);
            }
            int drive = Integer.getInteger("launch.drive", 0);
            if (drive > 0) {
                long start = (System.currentTimeMillis() / 1000 - drive) * 1000;
                for (int at = 0; at < drive; at += 60) { // loop recordings of a minute
                    hosts.camera.state.recordings.record(new java.util.Date(start + at * 1000L), Math.min(60, drive - at), 50_000);
                }
                hosts.camera.state.gps.record(start, drive, 10f);
            }
            hosts.camera.state.rearCam = Boolean.getBoolean("launch.rear"); // a rear camera plugged in
            join(phone, "camera".equals(System.getProperty("launch.join")) ? "camera" : "home");
            phone.grantPermissions = !Boolean.getBoolean("launch.deny");
            long wait = Long.getLong("launch.wait", 3000);
            if (!System.getProperty("launch.open", "").isEmpty()) {
                // another start than the icon, e.g. the camera module's home screen by its action
                // com.cam.pelnoren_app.DeviceInfoAct, with that module's camera stand-in
                dvr = new standin.dvr.DvrCamera();
                com.lornenex.app.lib.device.config.DeviceConstants.INSTANCE.setBASE_URL(dvr.baseUrl());
                com.lornenex.app.lib.device.config.DeviceConstants.GATEWAY_URL = dvr.baseUrl();
                com.lornenex.app.lib.device.config.DeviceConstants.SOCKET_HOST = "127.0.0.1";
                com.lornenex.app.lib.device.config.DeviceConstants.SOCKET_PORT = dvr.pushPort();
            }
            start(phone, wait);
            show(phone, "start");
            for (String step : System.getProperty("launch.steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                run(phone, step, wait);
                phone.follow(wait);
                show(phone, step);
            }
        } finally {
            if (dvr != null) {
                dvr.stop();
            }
            hosts.close();
        }
    }

    /**
     * The phone joins the camera's Wi-Fi (under the name the camera gives it now) or the home
     * network, with both around it; off the camera's Wi-Fi the camera is out of its reach.
     */
    private void join(Phone phone, String network) {
        List<ScanResult> around = new ArrayList<>();
        around.add(Phone.network(hosts.ssid(), hosts.bssid()));
        around.add(Phone.network(Hosts.HOME_SSID, Hosts.HOME_BSSID));
        hosts.camera.setReachable("camera".equals(network));
        if ("camera".equals(network)) {
            phone.joinWifi(hosts.ssid(), hosts.bssid(), around, ON_CAMERA_WIFI);
        } else if ("home".equals(network)) {
            phone.joinWifi(Hosts.HOME_SSID, Hosts.HOME_BSSID, around, ON_HOME_WIFI);
        } else {
            throw new IllegalArgumentException("no Wi-Fi " + network);
        }
    }

    /** Taps the app's icon, or opens the activity of -Dlaunch.open by its action. */
    private static void start(Phone phone, long wait) {
        String open = System.getProperty("launch.open", "");
        if (open.isEmpty()) {
            phone.launch(wait);
            if (phone.grantPermissions) {
                // the splash waits for the services' start; a loaded machine takes longer
                phone.followTo(com.bririrex.app.ui.activity.MainActivity.class, null);
            }
        } else {
            phone.launch(new android.content.Intent(open).setPackage(phone.app.getPackageName()), wait);
        }
    }

    private void run(Phone phone, String step, long wait) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap": {
                int eq = arg.lastIndexOf('=');
                boolean at = eq > 0 && arg.substring(eq + 1).matches("[0-9.]+,[0-9.]+");
                phone.tap(at ? arg.substring(0, eq) : arg, at ? arg.substring(eq + 1) : null);
                break;
            }
            case "drag": {
                int eq = arg.lastIndexOf('=');
                phone.drag(arg.substring(0, eq), arg.substring(eq + 1));
                break;
            }
            case "type": {
                int eq = arg.indexOf('=');
                phone.type(arg.substring(0, eq), arg.substring(eq + 1));
                break;
            }
            case "menu":
                phone.menu(arg);
                break;
            case "turn":
                phone.turn(arg);
                break;
            case "back":
                phone.back();
                break;
            case "restart":
                // the person closes the app and taps its icon again; its database and prefs stay
                phone.closeApp();
                start(phone, wait);
                break;
            case "wait":
                phone.follow(Long.parseLong(arg) * 1000);
                break;
            case "wifi":
                join(phone, arg);
                break;
            case "event": {
                // the camera records an event of that type (its files' prefix) and tells the app
                String prefix = arg.isEmpty() || arg.equals("gsensor") ? "G" : arg.equals("snapshot") ? "I" : null;
                if (prefix == null) {
                    throw new IllegalArgumentException("no event type " + arg);
                }
                hosts.camera.state.addEvent(prefix);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private void show(Phone phone, String step) throws Exception {
        Activity a = phone.current();
        System.out.println("==== " + step);
        for (String line : phone.screen()) {
            System.out.println("  " + line);
        }
        if (a != null) {
            String name = String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9_]+", "_"));
            System.out.println("  picture: " + phone.picture(new File(out, name)));
        }
    }
}
