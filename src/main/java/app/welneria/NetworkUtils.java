/*
 * Connects the phone to a camera in two stages: it makes sure the phone is on a suitable network,
 * then logs in to the device, showing a waiting dialog and reporting a code to the caller.
 * activateNetwork logs in directly when the current network already fits the device. Otherwise it
 * asks WifiNetworkManager to join the device's Wi-Fi, and the follow-up passes to
 * NetworkConnectCallback, ConnectTask and PostConnectRunnable. postDevConnect joins a scanned
 * Wi-Fi item, searches it for devices and registers the first one found. The static isConnecting
 * flag stops both entry points from overlapping, and DeviceManager2.busy records a user cancel.
 */
package app.welneria;

import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;

import app.apn.WifiHandler;
import app.callback.ArgsFunction;
import app.core.AppConfig;
import app.core.AppServices;
import config.Constants;
import app.device.Device;
import app.device2.DeviceManager2;
import dialog.DialogUtils;
import dialog.ResultCallback;
import dialog.WaitingCancelDialog;
import app.device3.ConnectCallback;
import app.device3.PhoneManager;
import app.status.WifiNetworkManager;

import java.util.List;

//网络连接相关工具类
public class NetworkUtils {
    public static void connectDevice(Context context, Device device, ResultCallback confirmCallBack, boolean isCancelCon) {
        // Resets the login level to 0 before connecting, and never forces a new Wi-Fi connection
        // (newConn is false).
        device.loginLevel = 0;
        activateNetwork(context, device, confirmCallBack, false, isCancelCon);
    }
    /**
     * Both helpers delegate to the same WifiNetworkManager that activateNetwork and postDevConnect
     * use.
     */
    public static void addConnectListener(ConnectCallback connectCallback) {
        AppServices.getInstance().phoneManager.statManager.ensureInternet(connectCallback);
    }
    public static boolean isNetworkReady() {
        return AppServices.getInstance().phoneManager.statManager.isInternetConnected();
    }

    /**
     * Set at the start of activateNetwork and postDevConnect, and cleared by their completion,
     * dismiss and direct-result paths. While it is true, new calls to either method return at once
     * without calling back.
     */
    public static boolean isConnecting = false;

    /**
     * 激活网络并连接设备
     *
     * @param newConn     是否强制重新连接 Wifi
     * @param isCancelCon 是否显示可取消的等待框
     */
    public static void activateNetwork(final Context context, final Device device, final ResultCallback confirmCallBack,
                                        boolean newConn, final boolean isCancelCon) {
        VLog.v("NetworkUtils", "doNetworkActivate: connect ssid=" + device.ssid + " thirdDeviceSsid:" + device.thirdSsid + " isConnecting:" + isConnecting);

        // A call made during another attempt is dropped silently, and its callback is never
        // called.
        if (isConnecting) return;
        // Clears a cancel left over from an earlier attempt, so it cannot suppress this attempt's
        // result.
        DeviceManager2.busy = false;
        if (AppConfig.productType != AppConfig.ProductType.Custom_exetetc_app && AppConfig.productType != AppConfig.ProductType.Custom_pelnoren_app) {
            IOVWifiUtils.wifiIsNearby(device);
        }
        isConnecting = true;
        // Decides between logging in on the current network and first switching the phone to the
        // device's Wi-Fi.
        boolean isAimOk = false;
        // wifi连接
        final WifiNetworkManager wifiManager = AppServices.getInstance().phoneManager.statManager;
        // For devType 2, unless newConn is set, any active Wi-Fi link or mobile data connection
        // counts as ready. Every other case must pass checkCameraWifiMatch against the device's
        // bssid, ssid and ipAddr.
        if (device.devType == 2 && !newConn) {
            if (wifiManager.wifiHandler.isWifiLinkUp() || wifiManager.isMobileNetworkConnected()) {
                isAimOk = true;
            }
        } else {
            isAimOk = wifiManager.wifiHandler.checkCameraWifiMatch(device.bssid, device.ssid, device.ipAddr);
        }

        VLog.v("NetworkUtils", "doNetworkActivate2222: connect ssid=" + device.ssid + " thirdDeviceSsid:" + device.thirdSsid + "isAimOk:" + isAimOk);
        if (isAimOk) {
            wifiManager.notifyDeviceSwitch(false, device);

            VLog.v("NetworkUtils", "device.isConnected:" + device.isConnected);
            // Only a device that is not yet connected needs a login; a connected one gets 0 at
            // once, with no dialog.
            if (!device.isConnected) {
                /*************************连接设备********************************/
                new VTask<Object, Object>() {
                    int result = -1;
                    WaitingCancelDialog dialog;

                    @Override
                    protected void doPre() {
                        super.doPre();
                        String text = context.getString(R.string.comm_con_wait_camera_network_switch);
                        // isCancelCon chooses between a cancellable dialog, whose cancel sets
                        // DeviceManager2.busy, and a plain waiting dialog that is not kept.
                        if (isCancelCon) {
                            dialog = new WaitingCancelDialog(context, text);
                            dialog.setLoading(true);
                            dialog.dismissWithCode(40);
                            dialog.setCallback(new app.callback.ResultCallback() {
                                @Override
                                public Object callBack(Object param) {
                                    DeviceManager2.busy = true;
                                    VLog.v("NetworkUtils", "isCancelConnect:" + DeviceManager2.busy);
                                    return null;
                                }
                            });
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog1) {
                                    // Dismissing the dialog by any route frees the guard, even
                                    // before the login returns.
                                    isConnecting = false;
                                }
                            });
                        } else {
                            DialogUtils.createWaitingDialog(context, text).dismissWithCode(40);
                        }

                    }

                    @Override
                    protected Object doBackground(Object arg) {
                        VLog.v("NetworkUtils", "connectToDev " + device.ssid);
                        // Uses the same login and code handling as ConnectTask.vrun: 8194
                        // dispatches message 264451 with the device, and 1996488789 shows the
                        // rejection toast.
                        result = AppServices.getInstance().deviceManager.connectDevice(device, device.loginLevel, false);
                        if (result != 0) {
                            if (result == 8194) {
                                AppServices.getInstance().deviceManager
                                        .dispatchMessage(264451, device);
                            } else if (result == 1996488789) {
                                ToastUtils.showShort(R.string.device_msg_login_rejectee);
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void doPost(Object object) {
                        // Cleared first, so every exit below leaves room for a new attempt.
                        isConnecting = false;
                        // A set busy flag drops the result without any callback; a cancelled
                        // dialog instead reports -1 with false.
                        if (DeviceManager2.busy) {
                            return;
                        }
                        if (dialog != null && dialog.isCancelled()) {
                            confirmCallBack.onResult(-1, false);
                            return;
                        }
                        if (confirmCallBack != null) {
                            // The code passed on is the device's sessionState, not the login
                            // result stored above, matching what PostConnectRunnable reports.
                            confirmCallBack.onResult(device.sessionState, true);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        } else {
                            DialogUtils.dismissAll();
                        }
                    }
                };
            } else {
                VLog.v("NetworkUtils", "confirmCallBack");
                // Cleared before the callback, so the callback can start another attempt.
                isConnecting = false;
                if (confirmCallBack != null) {
                    confirmCallBack.onResult(0, true);
                }
            }

        } else {
            /*************************连接Wifi********************************/
            wifiManager.connectDevice(device, 20 * 1000, new NetworkConnectCallback(context, isCancelCon, confirmCallBack, device, newConn));
        }
    }

    /**
     * Joins the Wi-Fi network of a scanned item, looks for a device on it and registers that
     * device. It then calls callback with a result code and the device, which stays null unless a
     * device was found.
     */
    public static void postDevConnect(final Context context, final WifiHandler.WifiItem item,
                                      final ArgsFunction callback) {
        VLog.v("NetworkUtils", "postDevConnect isConnecting:" + isConnecting);
        if (isConnecting) return;
        isConnecting = true;
        DeviceManager2.busy = false;
        final WifiNetworkManager wifiManager = AppServices.getInstance().phoneManager.statManager;
        final PhoneManager phoneManager = AppServices.getInstance().phoneManager;
        // AsyncTask runs onPreExecute and onPostExecute on the main thread and doInBackground on a
        // worker thread; the dialog field is shared across all three steps.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            private WaitingCancelDialog dialog;
            Device device;

            @Override
            protected void onPreExecute() {
                // The dialog here is always cancellable; dismissing it clears isConnecting even
                // while the background step is still running.
                dialog = new WaitingCancelDialog(context, context.getString(R.string.device_con_network_init));
                dialog.dismissWithCode(35);
                if (dialog != null) {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isConnecting = false;
                        }
                    });
                }
            }


            @Override
            protected Integer doInBackground(Object... params) {
                // Returned when an exception escapes the steps below; every other outcome returns
                // its own code.
                int otherCode = 131585;
                try {
                    phoneManager.setCurrentPair(item.bssid, item.ssid);
                    wifiManager.wifiHandler.connectToWifi(item.ssid, item.defaultName, 3);
                    boolean isConnected = false;
                    int cnt = 0;
                    long start = System.currentTimeMillis();
                    // Polls for up to 20 s, sleeping 300 ms between passes and checking for a
                    // cancel on each pass. Every sixth pass re-enables the saved network, so
                    // roughly every 1.8 s plus the time the checks take.
                    while (System.currentTimeMillis() - start < 20 * 1000) {
                        // A cancel at any checkpoint returns 65801.
                        if (dialog.isCancelled()) {
                            return 65801;
                        }
                        cnt++;
                        if (cnt % 6 == 0) {
                            wifiManager.wifiHandler.enableSavedNetwork(item.ssid);
                        }
                        if (wifiManager.wifiHandler.waitForWifi(item.ssid, 0, Constants.CAMERA_IP)) {
                            isConnected = true;
                            VLog.v("NetworkUtils", "connect to ap " + item.ssid + " success.");
                            break;
                        }
                        TimeUtils.sleep(300);
                    }
                    if (dialog.isCancelled()) {
                        return 65801;
                    }
                    if (!isConnected) {
                        // Without a link, the Wi-Fi state picks the code: 65793 while
                        // authenticating, 65795 while obtaining an address, and otherwise 65796 if
                        // the SSID appeared in a scan or 65797 if it did not.
                        NetworkInfo.DetailedState state = wifiManager.getDetailedState();
                        if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
                            otherCode = 65793;
                        } else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                            otherCode = 65795;
                        } else {
                            if (wifiManager.wifiHandler.hasScannedSsid(item.ssid)) {
                                otherCode = 65796;
                            } else {
                                otherCode = 65797;
                            }
                        }
                        return otherCode;
                    } else {
                        // Once the link is up, waits another 300 ms, then changes the dialog text
                        // and searches the joined network for devices.
                        TimeUtils.sleep(300);
                        dialog.setMessage(context.getString(R.string.device_con_connect_device));
                        List<Device> actualDeviceList = wifiManager.searchDevices(false, item);
                        if (dialog.isCancelled()) {
                            return 65801;
                        }
                        // Finding no device reuses code 65797.
                        if (actualDeviceList.isEmpty()) {
                            return 65797;
                        }
                        dialog.setLoading(false);
                        // Only the first device found is used. The current device is disconnected
                        // before the new one's bssid, macAddr, defaultName and ssid are
                        // overwritten from the scanned item and it is added.
                        device = actualDeviceList.get(0);
                        Device currentDevice = AppServices.getInstance().deviceManager.getCurrentDevice();
                        AppServices.getInstance().deviceManager.disconnectDevice(currentDevice);
                        device.macAddr = device.bssid = item.bssid;
                        device.defaultName = item.defaultName;
                        device.ssid = item.ssid;
                        IOVWifiUtils.getThirdPartyWifi(device, true);
                        AppServices.getInstance().deviceManager.addDevice(device);
                        // On success the code is the device's sessionState, the same kind of value
                        // activateNetwork reports.
                        return device.sessionState;
                    }
                } catch (Exception e) {
                    VLog.e("NetworkUtils", e);
                }
                return otherCode;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Logs the code in hex; for example, 65801 appears as 0x10109.
                VLog.v("NetworkUtils", "rstCode: (0x" + Integer.toHexString(result) + ")   isCancel: " + dialog.isCancelled());
                // isConnecting is cleared on every outcome, but a cancelled attempt neither
                // dismisses the dialog nor calls back.
                isConnecting = false;
                if (dialog.isCancelled()) return;
                dialog.dismiss();
                if (callback != null) {
                    callback.invoke(result, device);
                }

            }
        });

    }
}
