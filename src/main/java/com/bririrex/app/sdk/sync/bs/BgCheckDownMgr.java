/*
 * Receives the repeating alarm broadcast and, when the background service exists and all gates
 * pass, runs one download check across the bound devices on a pool thread. onReceive replaces the
 * static task with a fresh CysaNor, so later broadcasts are refused until the thread marks it
 * ended or cancelCheck ends it. checkAllDevices picks devices whose BSSID appears in the current
 * Wi-Fi scan. connectAndCheck joins each one through the WifiNetworkManager, and checkDevice logs
 * in and waits on the download controller. When the walk ends, the original network is restored.
 */
package com.bririrex.app.sdk.sync.bs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.apn.WifiHandler;
import app.device.Device;
import app.device3.ConnectCallback;
import app.status.WifiNetworkManager;
import app.cysanor.CysaNor;

import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.util.ArrayList;
import java.util.List;

public class BgCheckDownMgr extends BroadcastReceiver {

    /**
     * service and connector are resolved on each broadcast by initService; devices is replaced by
     * the service's entry list in shouldCheckDownload.
     */
    private BgProcessService      service;
    private WifiNetworkManager connector;
    private List<Device> devices = new ArrayList<Device>();
    /**
     * Static so cancelCheck reaches whichever check is current. A new check starts only while
     * isEnded() is true, which both the initial value and cancelCheck give.
     */
    private static CysaNor task    = new CysaNor(true, true);

    /**
     * The scan list is refetched for each device, and only the first matching BSSID triggers a
     * connection. Example: for devices A and B with only B's BSSID in the scan, A is skipped and B
     * is connected. An empty scan, low battery, expiry or cancellation ends the walk.
     */
    private void checkAllDevices(CysaNor checkTask) {
        // Cancellation or expiry stops the loop before any more devices are tried.
        if (checkTask.isCancelled()) {
            return;
        }
        for (Device dev : devices) {
            List<WifiHandler.WifiItem> wifilist = connector.wifiHandler.getScanResults();
            if (service.isBatteryLow() || wifilist.isEmpty() || checkTask.isExpired() || checkTask.isCancelled()) {
                break;
            }
            for (WifiHandler.WifiItem item : wifilist) {
                if (item.bssid.equals(dev.bssid)) {
                    connectAndCheck(checkTask, dev);
                    break;
                }
            }
        }
    }

    private void checkDevice(CysaNor checkTask, Device dev) {
        // A device that is already connected skips login; otherwise login level 1 is used, and any
        // nonzero fault code ends the check.
        if (!dev.isConnected && service.connectDevice(dev, 1) != 0) {
            return;
        }
        if (checkTask.isCancelled() || checkTask.isExpired()) {
            VLog.v("BgCheckDownMgr", "" + dev.ssid + " check timeout or task is cancel.");
            return;
        }
        service.downloadController.setDevice(dev);

        if (service.downloadController.isDelayRunning() && service.downloadController.canAutoDownload()) {
            // Polls every 4 s while the delayed download runs and auto download is allowed. It
            // stops on cancellation or expiry.
            while (true) {
                if (checkTask.isCancelled() || checkTask.isExpired()) {
                    break;
                }
                TimeUtils.sleep(4000L);
                if (!service.downloadController.isDelayRunning() || !service.downloadController.canAutoDownload()) {
                    VLog.v("BgCheckDownMgr", "download is finish or stop no need download.");
                    break;
                }
            }
            // Both branches end by disabling auto download and setting the stopped flag true, then
            // false.
            service.downloadController.setAutoEnabled(false);
            service.downloadController.setStopped(true);
            service.downloadController.setStopped(false);
            VLog.v("BgCheckDownMgr", "" + dev.ssid + " check end, try check again.");
            // Checks the device again after each round. Depth is bounded only by cancellation or expiry.
            checkDevice(checkTask, dev);
        } else {
            service.downloadController.setAutoEnabled(false);
            service.downloadController.setStopped(true);
            service.downloadController.setStopped(false);
        }
    }

    /**
     * Ending and cancelling the current task stops its loops at their next check and lets
     * shouldCheckDownload accept a new broadcast.
     */
    public static void cancelCheck() {
        task.markEnded();
        task.markCancelled();
    }

    private void connectAndCheck(CysaNor checkTask, Device dev) {
        if (checkTask.isCancelled()) {
            return;
        }
        // onPreConn calls checkDevice when it reports a cleared context. onConnectResult calls it
        // only after a successful connection that was not cancelled. Exceptions are ignored.
        connector.connectDeviceDefault(dev, new ConnectCallback() {
            @Override
            public void onException(int state) {
            }

            @Override
            public boolean onPreConn(boolean isClearCtx, boolean isAuto) {
                if (isClearCtx) {
                    checkDevice(checkTask, dev);
                }
                return isClearCtx;
            }

            @Override
            public void onConnectResult(boolean isConnected, boolean isLogin) {
                if (checkTask.isCancelled()) {
                    return;
                }
                if (isConnected) {
                    checkDevice(checkTask, dev);
                }
            }

            @Override
            public boolean onConnecting() {
                // Returns true once the task is cancelled.
                return checkTask.isCancelled();
            }
        });
    }

    /**
     * If the service, its deviceManager or statManager is missing, this returns false, and
     * onReceive then tries to restart the service.
     */
    private boolean initService() {
        service = BgProcessService.getInstance();
        if (service == null) {
            return false;
        }
        if (service.deviceManager == null) {
            return false;
        }
        connector = service.deviceManager.statManager;
        if (connector == null) {
            return false;
        }
        return true;
    }

    /**
     * Gates in order: the UI connecting a device; a previous check not ended, or statManager
     * reporting canConnect; low battery or isNetworkReady false; then no bound devices or low
     * storage. devices is assigned before the last gate and refers to the same list as entries.
     */
    private boolean shouldCheckDownload() {
        if (service.uiStatusFlags.isConnectingDevice()) {
            VLog.v("BgCheckDownMgr", "ui process is connect device. no need check download on bg.");
            return false;
        }
        if (!task.isEnded() || service.deviceManager.statManager.canConnect()) {
            VLog.v("BgCheckDownMgr", "!task.isEnd() " + !task.isEnded());
            return false;
        }
        if (service.isBatteryLow() || !service.isNetworkReady()) {
            VLog.v("BgCheckDownMgr", "isPatteryLow()  " + service.isBatteryLow());
            return false;
        }
        devices = service.deviceManager.entries;
        if (devices.isEmpty() || service.deviceManager.storageManager.isSpaceLow()) {
            VLog.v("BgCheckDownMgr", "bindDevList.isEmpty() " + devices.isEmpty());
            return false;
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 初始化相关变量
        if (!initService()) {
            VLog.i("BgCheckDownMgr", "onReceive() init() fail");
            BgProcessService.startIfNeeded(context);
            return;
        }

        if (!shouldCheckDownload()) {
            return;
        }
        // Replaced before the thread starts, so a broadcast arriving while the check runs sees
        // isEnded false and is refused.
        task = new CysaNor();
        VThreadPool.start(new VRunnable("bg_auto_download_camera_file_thread") {
            @Override
            public void vrun() {
                VLog.v("BgCheckDownMgr", "start cycle dev and check down.");
                connector.reconnectCheck();
                try {
                    checkAllDevices(task);
                } catch (Exception e) {
                    VLog.e("BgCheckDownMgr", e);
                }
                // Runs after the try, so an exception still ends the task and restores the
                // network.
                task.markEnded();
                connector.restoreOriginalNetwork(true);
                VLog.v("BgCheckDownMgr", "end cycle dev and check down.");
            }
        });
    }

}
