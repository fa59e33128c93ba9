package com.lornenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.lordenor.lib.net.AbNetDelegate;
import com.lordenor.lib.net.NetManagerImpl;
import com.lornenex.app.lib.device.config.FileConstants;
import com.lornenex.app.lib.device.manager.DeviceFactory;
import com.lornenex.app.lib.device.config.DeviceConstants;
import com.lornenex.app.lib.device.db.DaoMaster;
import com.lornenex.app.lib.device.db.DaoSession;
import com.lornenex.app.lib.device.db.DeviceSQLiteHelper;
import com.lornenex.app.lib.device.module.DvrInfoCmdInfo;
import com.lornenex.app.lib.device.service.DeviceMessageService;
import com.lornenex.app.lib.device.service.DownloadFileService;
import com.lornenex.app.lib.novatek.control.impl.cmd.NovatekDeviceActionImpl;

import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.dvr.DvrCamera;

/**
 * Starts the camera stand-in, points the module's camera address settings at it and makes the
 * phone report the camera's Wi-Fi.
 */
public final class DvrTestSupport {
    private DvrTestSupport() {
    }

    public static DvrCamera startCamera() throws Exception {
        // a fresh process: no network, device managers or edit mode left from an earlier test
        NetManagerImpl.getInstance().reset();
        NetManagerImpl.resetObj();
        DeviceFactory.resetDeviceManager();
        FileConstants.setEDIT_MODE(false);
        DvrCamera camera = new DvrCamera();
        DeviceConstants.INSTANCE.setBASE_URL(camera.baseUrl());
        DeviceConstants.GATEWAY_URL = camera.baseUrl();
        DeviceConstants.SOCKET_HOST = "127.0.0.1";
        DeviceConstants.SOCKET_PORT = camera.pushPort();
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + camera.ssid + "\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // no active network: NetManagerImpl.requireUseWiFi answers at once instead of waiting for a
        // network request
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        return camera;
    }

    /**
     * Puts the module in the state a passed device authorization leaves (the test's stand-in for
     * the signed reply no key here can check): certification set and the camera's command list
     * stored for its Wi-Fi, and the camera's Wi-Fi, device and firmware details read and kept as a
     * connect keeps them.
     */
    public static void certify(DvrCamera camera) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("device_info", Context.MODE_PRIVATE).edit().putBoolean("certification", true).commit();
        DaoSession session = new DaoMaster(new DeviceSQLiteHelper(app, "lornenex.db", null).getWritableDatabase()).newSession();
        session.getDvrInfoCmdInfoDao().deleteAll();
        for (String cmd : DvrCamera.SUPPORTED) {
            DvrInfoCmdInfo info = new DvrInfoCmdInfo();
            info.setCmd(cmd);
            info.setSsid(camera.ssid);
            session.getDvrInfoCmdInfoDao().insert(info);
        }
        NovatekDeviceActionImpl actions = new NovatekDeviceActionImpl(new AbNetDelegate.Builder(DeviceConstants.INSTANCE.getBASE_URL(), app));
        Object[] done = new Object[3];
        actions.getDeviceWiFiInfo(true).subscribe(w -> done[0] = w, e -> done[0] = e);
        waitFor(() -> done[0] != null);
        actions.getDeviceInfo(true).subscribe(d -> done[1] = d, e -> done[1] = e);
        waitFor(() -> done[1] != null);
        actions.getFWVersion(true).subscribe(v -> done[2] = v, e -> done[2] = e);
        waitFor(() -> done[2] != null);
    }

    /**
     * Runs the module's socket service as the home screen starts it: created (it connects to the
     * camera's push port), listed as running and handed to the screens that bind to it.
     */
    public static DeviceMessageService startSocketService() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceMessageService service = Robolectric.buildService(DeviceMessageService.class).create().get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DeviceMessageService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        shadowOf(app).setComponentNameAndServiceForBindService(info.service, service.onBind(new Intent()));
        return service;
    }

    /**
     * Runs the module's download service (its native bridge shadowed by
     * ShadowDeviceNativeManager) and hands it to the screens that bind to it by its action. The
     * test never destroys it: its onDestroy ends the process.
     */
    public static DownloadFileService startDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class).create().get();
        Intent intent = new Intent("android.intent.action.download.service").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DownloadFileService.class), service.onBind(intent));
        return service;
    }

    /** The settings list's row with that name, once the list is laid out; null before it shows. */
    public static View rowNamed(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(com.lornenex.app.sdk.R.id.tv_setting_name);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (20 s at most: the whole suite runs side by side). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
