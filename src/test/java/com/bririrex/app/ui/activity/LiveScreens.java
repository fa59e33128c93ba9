package com.bririrex.app.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.core.AppServices;
import app.device.Device;
import standin.Hosts;
import standin.Phone;
import standin.camera.CameraStandIn;

/** The phone on the camera stand-in's Wi-Fi with the camera added, as the live-view jobs start. */
class LiveScreens {
    static final String SSID = "SampleCam_0001";
    static final String BSSID = "00:11:22:33:44:55";

    final Phone phone = new Phone();
    CameraStandIn camera;
    private Hosts hosts;

    void start() throws Exception {
        hosts = new Hosts(phone, new File("target/live-test/sd"));
        camera = hosts.camera;
        phone.joinWifi(SSID, BSSID, Collections.singletonList(Phone.network(SSID, BSSID)));
    }

    /**
     * Closes the app's screens, so a live view's player lets go of its stream and of the shared
     * player events (else its stream's end reaches a later test's live view), then the hosts.
     */
    void stop() {
        while (phone.current() != null) {
            phone.current().finish();
            phone.follow(0);
        }
        hosts.close();
    }

    /** The app's services started as the app starts them. */
    AppServices services() {
        return Hosts.startServices(phone.app);
    }

    /** The app started, and the camera found on its Wi-Fi and added (logged in). */
    Device connect() {
        AppServices s = services();
        Device dev = s.phoneManager.statManager.searchDevices(false, s.phoneManager.currentPair).get(0);
        dev.ssid = SSID;
        dev.bssid = BSSID;
        if (s.deviceManager.addDevice(dev) != 0 || !dev.isConnected) {
            throw new AssertionError("camera not added: " + dev.sessionState);
        }
        return dev;
    }

    /** The live view of the camera, opened as the device tab opens it. */
    LivePlayerActivity liveView(Device dev) {
        Intent intent = new Intent(phone.app, LivePlayerActivity.class)
                .putExtra("extra_uuid", dev.getRootDevice().devUuid)
                .putExtra("extra_bssid", dev.getRootDevice().bssid)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return (LivePlayerActivity) phone.launch(intent, 3000);
    }

    /** A thumbnail for a local video, which the native player reads before it plays the file. */
    static void thumbnail(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame(path, 5_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    /** Runs the main thread until the condition holds (background work runs meanwhile). */
    static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return condition.getAsBoolean();
    }
}
