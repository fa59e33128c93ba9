/*
 * Drives the main device screen: it shows the first displayed camera, labels one connect button by
 * whether that camera is reachable on its Wi-Fi or only remotely, and routes taps to local entry,
 * remote live preview or camera setup. onCreateView builds the view, then registers this fragment
 * as a MsgListener on phoneManager, deviceManager, configManager, updateManager and vodManager,
 * and onDestroy removes those registrations. A 30-second loop on uiHandler (message 102), plus
 * onResume and visibility changes, calls pollDeviceStatus; that scans Wi-Fi off the main thread,
 * then refreshDeviceStatus and updateConnectButton rewrite the button text. The click handler
 * compares that text with string resources, so the label is the shared state that picks the
 * action. currentDevice, failCount and the VodService counters are shared by the click paths, the
 * message handlers and the background tasks.
 */
package app.album;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.vod.service.RemotePlayCall;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.CameraGuideActivity;
import com.bririrex.app.ui.activity.CameraGuideActivityOneImg;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.bririrex.app.ui.service.ShakeHandsService;

import app.alarm.JacAlarmManager;
import app.apn.WifiHandler;
import app.callback.ArgsFunction;
import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppFlags;
import app.core.AppServices;
import app.device.Device;
import app.device2.DeviceManager2;
import app.device3.DefaultConnectCallback;
import app.download2.DeviceDownloadManager;
import app.welneria.ColorUtils;
import app.welneria.EmuiUtils;
import app.welneria.NetworkUtils;
import app.welneria.ToastUtils;
import config.Constants;
import prefs.Prefs;
import app.security.PlaybackListener;
import app.service.MsgListener;
import app.status.WifiNetworkManager;
import app.ui3.WeakOwnerHandler;
import org.eclipse.paho.client.mqttv3.MqttException;
import dialog.DialogFactory;
import dialog.DialogUtils;
import dialog.InfoDialog;
import dialog.LoadingDialog;
import dialog.ResultCallback;
import dialog.WaitingCancelDialog;

import java.util.List;
import core.MsgIds;

/**
 * Receives bus messages through msgArrival and device callbacks through onDeviceDisconnected and
 * onStop2. Work that touches views or services is posted to the application's globalUiHanlder in
 * several of these paths, so they can be entered from any thread.
 */
public class JacMainFragment extends AbsVisibleFragment implements MsgListener, PlaybackListener {

    private static final String TAG = "JACMainFragment";

    private View startButton;
    private WaitingCancelDialog remoteDialog;
    /**
     * Counts asynchronous local-connect failures reported to ConfirmCallBack. Once it reaches 2,
     * the next "into device" tap opens the camera guide instead and resets it to 0. A successful
     * connect, a direct entry and the add-camera path also reset it.
     */
    private int failCount;
    /**
     * Set in onCreateOptionsMenu and null until the menu is built; updateMsgIcon and
     * onPrepareOptionsMenu both return early while it is null.
     */
    public MenuItem mineMsgItem;
    /**
     * Its displayed text is compared against three string resources in the click handler, so
     * whatever updateConnectButton or updateDeviceView writes here also decides what a tap does.
     */
    private TextView connectButton;
    private TextView deviceNameText;
    private View buyView;
    private TextView nearbyText;

    /**
     * First entry of deviceManager.getDisplayDevices(), assigned by updateDeviceView and
     * deleteCurrentDevice. While it is null, refreshDeviceStatus only calls updateDeviceView and
     * autoAddDevice may add a camera.
     */
    private Device currentDevice;

    /**
     * Cleared the first time the mobile-data dialog is shown, so that warning appears at most once
     * per fragment instance.
     */
    private boolean needMobileWarning = true;

    /**
     * Set false when message 262917 arrives so autoAddDevice does nothing; onResume sets it back
     * to true only after its own autoAddDevice call.
     */
    private boolean allowAutoConnect = true;

    /**
     * Made visible only for Custom_ami_app when no device is displayed, and hidden as soon as a
     * device exists.
     */
    private View adLayout;

    /**
     * Inflates the layout without a parent, wires every click listener and makes this fragment the
     * device manager's primary listener. Called once from onCreateView, before registerMsgs, so
     * the views exist before any message handler can touch them.
     */
    private View initView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_jac_device, null);
        // setHasOptionsMenu is what makes the framework call onCreateOptionsMenu, which stores the
        // message item.
        setHasOptionsMenu(true);
        connectButton = view.findViewById(R.id.tv_jac_device_connect);
        deviceNameText = view.findViewById(R.id.tv_jac_device_name);
        nearbyText = view.findViewById(R.id.tv_jac_device_is_nearby);
        buyView = view.findViewById(R.id.tv_jac_device_is_gobuy);
        adLayout = view.findViewById(R.id.ad_layout);
        startButton = view.findViewById(R.id.start_button);
        String nearbyTip = getResString(R.string.jac_device_is_nearby);
        // Colours the range from index 8 to index 12 of the nearby tip text with color_b58a66, so
        // the text of that resource must be long enough for those indexes.
        ColorUtils.setColorSpan(nearbyText, nearbyTip,getAppResources().getColor(R.color.color_b58a66),8, 12);
        buyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buy view and the start button do the same thing: action event 2 is sent to
                // RemotePlayCall with no payload.
                RemotePlayCall.getInstance().actionEventCallBack(2,null);
            }
        });


        //初始化开始按钮
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemotePlayCall.getInstance().actionEventCallBack(2,null);
            }
        });
        nearbyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intoDevice();
            }
        });
        // Each if below checks the label that updateConnectButton or updateDeviceView wrote last.
        // The checks are independent, so a tap runs every branch whose resource text matches the
        // current label.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (connectButton.getText().equals(getResString(R.string.jac_into_device))) {
                    // Example: after two asynchronous failures failCount is 2, so this tap skips
                    // intoDevice, sets the count to 0 and opens the guide. The ami and cre product
                    // types get the one-image guide.
                    if (failCount < 2) {
                        intoDevice();
                    } else {
                        failCount = 0;
                        Intent intent;
                        if (AppConfig.productType == AppConfig.ProductType.Custom_ami_app || AppConfig.productType == AppConfig.ProductType.Custom_cre_app) {
                            intent = new Intent(activity, CameraGuideActivityOneImg.class);
                        } else {
                            intent = new Intent(activity, CameraGuideActivity.class);
                        }
                        startActivity(intent);
                    }

                }

                if (connectButton.getText().equals(getResString(R.string.jac_into_remote_device))) {
                    doRemoteLive();
                }


                // updateDeviceView writes this label when no device is displayed, so this branch
                // is the add-camera path.
                if (connectButton.getText().equals(getResString(R.string.update_lable_status_connect_camera))) {
                    failCount = 0;
                    Intent intent;
                    // For the exetetc and pelnoren product types the user is sent to the system
                    // Wi-Fi settings through showWifiSettingTip rather than to a guide screen.
                    if (AppConfig.productType == AppConfig.ProductType.Custom_exetetc_app || AppConfig.productType == AppConfig.ProductType.Custom_pelnoren_app) {

                        showWifiSettingTip("");
                    } else {
                        // A non-empty saved carnumber_save_tagstring preference goes straight to
                        // DeviceSearchActivity. An empty one opens the guide, and builds other
                        // than ami and cre also pass guide_isunbind as true.
                        String tagStr = (String) Prefs.get("carnumber_save_tagstring", "");
                        if (StringUtils.isEmpty(tagStr)) {

                            if (AppConfig.productType == AppConfig.ProductType.Custom_ami_app || AppConfig.productType == AppConfig.ProductType.Custom_cre_app) {
                                intent = new Intent(activity, CameraGuideActivityOneImg.class);
                            } else {
                                intent = new Intent(activity, CameraGuideActivity.class);
                                intent.putExtra("guide_isunbind", true);
                            }
                            startActivity(intent);

                        } else {
                            intent = new Intent(getActivity(), DeviceSearchActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        // Makes this fragment receive onDeviceDisconnected and onStop2. The reference is cleared in onDestroy.
        AppServices.getInstance().deviceManager.primaryListener = this;
        VLog.v(TAG,"carNumber:"+VodService.carNumber);





        boolean remoteEnabled= AppFlags.remoteEnabled;
        // The second connect button starts the remote path whatever the main button's label is,
        // subject to the same checks in doRemoteLive.
        TextView remoteConnectButton=view.findViewById(R.id.tv_jac_device_connect2);
        remoteConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRemoteLive();
            }
        });

        // For this product type, a search starts at view creation using the MAC address from
        // JacAlarmManager. An empty address skips the search.
        if(AppConfig.productType==AppConfig.ProductType.Custom_suning_app){
            // JacAlarmManager.macAddress is read once, when the view is created; a later change to
            // it does not start another search.
            String macAddress= JacAlarmManager.macAddress;
            searchAndConnect(macAddress);
        }



        return view;
    }

    /**
     * Looks for a scanned access point whose BSSID equals the argument, then either enters the
     * stored device that already has that BSSID or replaces the stored device and connects to the
     * new one. An empty argument returns at once, before any dialog is created.
     */
    private void searchAndConnect(String carNumber){
        if(StringUtils.isEmpty(carNumber)){
            return;
        }

        String searching = getContext().getString(R.string.device_con_devcice_searching);
        // The search dialog is closed explicitly only on the not-found path below; on a match,
        // control passes to intoDevice or connectWifiDevice.
        WaitingCancelDialog dialog = new WaitingCancelDialog(getContext(), searching);
        dialog.setLoading(true);
        dialog.dismissWithCode(20);

        new VTask<Object, WifiHandler.WifiItem>(){

            @Override
            protected WifiHandler.WifiItem doBackground(Object param) {

                // serachTime grows by 2 each pass and stops at 20, so there are at most 10 scans.
                // Each pass sleeps 2000 ms even after a match, so a hit is returned about 2
                // seconds after it was found.
                int serachTime=0;
                WifiHandler.WifiItem wi=null;
                while(serachTime<20  && wi==null){
                    serachTime=serachTime+2;
                    wi=findWifiInfo(carNumber);
                    VThreadUtil.sleep(2000);
                }
                return wi;
            }

            @Override
            protected void doPost(WifiHandler.WifiItem wifiItem) {
                // If the fragment is no longer visible the result is dropped without touching the
                // search dialog.
                if (!isVisible()) {
                    return;
                }
                if (wifiItem == null) {
                    dialog.dismiss();
                    ToastUtils.showLong(getContext().getString(R.string.camera_no_found_tip_text));

                } else {
                    List<Device> devicelist = AppServices.getInstance().deviceManager.getDevices();
                    if (!devicelist.isEmpty()) {
                        // When the first stored device already has this BSSID no reconnection is
                        // done and intoDevice handles entry. Otherwise the stored device is
                        // removed first.
                        if(devicelist.get(0).bssid.equals(wifiItem.bssid)){
                            intoDevice();
                            return;
                        }
                        // Both counters are zeroed here and persisted just below, so the next
                        // doRemoteLive on the same day reads zero usage for the new camera.
                        VodService.retryDelay=0;
                        VodService.retryLimit=0;
                        //清除msg 和 push消息
                        if (AppServices.getInstance().alarmManager.msgCount > 0) {
                            AppServices.getInstance().alarmManager.msgCount = 0;
                            updateMsgIcon();
                        }
                        //连接新设备前清空远程预览计时
                        Prefs.put("remote_last_time_tagint", VodService.retryLimit);
                        Prefs.put("remote_last_num_tagint", VodService.retryDelay);
                        // Order matters: disconnect, drop from the in-memory list, delete the
                        // stored row by BSSID, refresh update info, then clear currentDevice so
                        // updateDeviceView picks whatever display device is left.
                        AppServices.getInstance().deviceManager.disconnectDevice(currentDevice);
                        AppServices.getInstance().deviceManager.getDevices().remove(currentDevice);
                        AppServices.getInstance().deviceManager.deviceDao.deleteByBssid(currentDevice.bssid);
                        AppServices.getInstance().updateManager.forceRefreshUpdateInfo();
                        currentDevice = null;
                        updateDeviceView();
                    }
                    // Reached either when no device was stored or after the old one was removed.
                    connectWifiDevice(wifiItem);

                }
            }
        };
    }

    /**
     * Joins the camera's access point, searches for the device on that network and registers the
     * first device found, passing 0 or a non-zero result code to onPostExecute. doInBackground
     * reads the dialog for cancellation, which works because AsyncTask runs onPreExecute on the
     * main thread before doInBackground starts.
     */
    private void connectWifiDevice(WifiHandler.WifiItem wifiItem ){
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            WaitingCancelDialog dialog;
            Device device;
            @Override
            protected Integer doInBackground(Object... params) {

                try {
                    long start;
                    int rstCode;
                    phoneManager.setCurrentPair(wifiItem.bssid, wifiItem.ssid);
                    wifiNetworkManager.wifiHandler.connectToWifi(wifiItem.ssid, wifiItem.defaultName, 3);
                    start = System.currentTimeMillis();
                    boolean wifiOn = false;
                    // Polls every 300 ms for up to 20 seconds until waitForWifi returns true for
                    // the SSID and Constants.CAMERA_IP. A cancel in the dialog returns 65801 at
                    // once.
                    while (System.currentTimeMillis() - start < 20 * 1000) {
                        if (dialog.isCancelled()) {
                            return 65801;
                        }

                        if (wifiNetworkManager.wifiHandler.waitForWifi(wifiItem.ssid, 0, Constants.CAMERA_IP)) {
                            VLog.v(TAG, "connect to ap " + wifiItem.ssid + " success.");
                            wifiOn = true;
                            break;
                        }
                        TimeUtils.sleep(300);
                    }

                    // Checked again after the loop because the dialog can be cancelled during the
                    // last wait.
                    if (dialog.isCancelled()) {
                        return 65801;
                    }

                    // rstCode stays 0 only when the access point came up, a device was found and
                    // that device's sessionState is 0.
                    rstCode = 0;
                    if (wifiOn) {
                        TimeUtils.sleep(300);
                        //通知当前设备切换
                        String connText = getString(R.string.device_con_connect_device);
                        dialog.setMessage(connText);
                        List<Device> devices = wifiNetworkManager.searchDevices(false,wifiItem);
                        if (dialog.isCancelled()) {
                            return 65801;
                        } else if (devices.isEmpty()) {//wifi热点正常，但设备服务器没有找到
                            rstCode = 65797;
                        } else {
                            dialog.setLoading(false);
                            device = devices.get(0);
                            //断开最后一次 连接成功的摄像机设备 重新连接此处刚刚连接的摄像机设备
                            AppServices.getInstance().deviceManager.disconnectDevice(AppServices.getInstance().deviceManager.getCurrentDevice());
                            // macAddr and bssid both take the access point BSSID, which is the key
                            // that deleteByBssid and refreshDeviceStatus later match on.
                            device.macAddr = device.bssid = wifiItem.bssid;
                            device.defaultName = wifiItem.defaultName;
                            device.ssid = wifiItem.ssid;
                            //检查是否是第三方wifi摄像机
                            IOVWifiUtils.getThirdPartyWifi(device, true);
                            AppServices.getInstance().deviceManager.addDevice(device);
                            // The result is the device's sessionState after addDevice, so a
                            // non-zero state is reported as a failed connection.
                            rstCode = device.sessionState;
                        }
                    } else {
                        // Without the access point, the code comes from the Wi-Fi state: 65793
                        // while authenticating, 65795 while obtaining an IP address, 65797 when
                        // the SSID was not seen in the scan, and 65796 otherwise.
                        NetworkInfo.DetailedState ds = wifiNetworkManager.getDetailedState();
                        if (ds == NetworkInfo.DetailedState.AUTHENTICATING) {
                            rstCode = 65793;
                        } else if(ds == NetworkInfo.DetailedState.OBTAINING_IPADDR){//获取IP失败
                            rstCode = 65795;
                        }else if (!wifiNetworkManager.wifiHandler.hasScannedSsid(wifiItem.ssid)) {
                            rstCode = 65797;
                        } else {
                            rstCode = 65796;
                        }
                    }

                    return rstCode;
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    return 131585;
                }
            }

            @Override
            protected void onPreExecute() {
                // Created on the main thread before doInBackground reads dialog.isCancelled().
                dialog = new WaitingCancelDialog(getContext(), getString(R.string.device_con_network_init));
                dialog.dismissWithCode(35);
            }


            @Override
            protected void onPostExecute(Integer rstCode) {
                VLog.v(TAG, "rstCode: " + rstCode+"   isCancel: "+dialog.isCancelled());
                // After a cancel, or when the fragment is hidden, nothing is shown and the dialog
                // is not dismissed here.
                if (!dialog.isCancelled()&&isVisible()) {
                    dialog.dismiss();
                    // On 0 the live player opens with the root device's uuid and bssid as a
                    // single-top activity, update checks are unpaused, and goBack leaves this
                    // screen.
                    if (rstCode == 0) {
                        ToastUtils.showLong(R.string.device_add_success);
                        //跳转到PlayerActivity
                        Intent intent = new Intent(getContext(), LivePlayerActivity.class);
                        intent.putExtra("extra_uuid", device.getRootDevice().devUuid);
                        intent.putExtra("extra_bssid", device.getRootDevice().bssid);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("is_from_device_search", true);
                        startActivity(intent);
                        AppServices.getInstance().updateManager.paused = false;
                        goBack();
                    } else {
                        String text = getString(R.string.device_conncet_failed);
                        ToastUtils.showLong(text);
                    }
                }
            }
        });
    }

    /**
     * Returns the first non-null scan result whose BSSID equals target, or null. target must not
     * be null. As a side effect it points the shared Prefs.pairKey and Prefs.nameKey at that
     * BSSID. When the stored pair value equals the BSSID, the item's defaultName is replaced by
     * the stored name, falling back to AppConfig.DEFAULT_NAME.
     */
    private WifiHandler.WifiItem findWifiInfo(String target) {
        List<WifiHandler.WifiItem> result = wifiNetworkManager.wifiHandler.getScanResults();
        for (WifiHandler.WifiItem wifiItem : result) {
            if (wifiItem == null || !target.equals(wifiItem.bssid)) {
                continue;
            }
            Prefs.pairKey = wifiItem.bssid + Prefs.pairSuffix;
            Prefs.nameKey = wifiItem.bssid + Prefs.nameSuffix;
            if (wifiItem.bssid.equals(Prefs.get(Prefs.pairKey, ""))) {
                wifiItem.defaultName = (String) Prefs.get(Prefs.nameKey, AppConfig.DEFAULT_NAME);
            }
            return wifiItem;
        }
        return null;
    }

    /**
     * Posts to the global UI handler, so it may be called from any thread, and closes every
     * loading dialog first. errno -100 selects the binding message and passes true to
     * setButtonStyle. Any other value, including 0 from a null message, shows the generic remote
     * failure text on the current activity.
     */
    private void showRemoteError(final int errno) {
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismissAll();
                boolean needBind = (errno == -100);
                String text = needBind ? "途记宝已绑定其他车辆，您无法使用远程功能。请您在途记宝附近，通过WiFi连接途记宝后，会重新绑定途记宝。" : "途记宝远程连接失败，请稍后再试";
                LoadingDialog dialog = new LoadingDialog(VApplication.getApplication().curActivity, "general_single_button_dlg");
                dialog.setButtonStyle(LoadingDialog.ButtonStyle.ONE_BUTTON_VIEW, needBind);
                dialog.setMessage(text);
                dialog.cancelable = true;
                dialog.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * 检查wifi热点是否支持
     */
    private boolean isSupportedWifi(WifiHandler.WifiItem hotSpot) {
        // A hotspot counts as supported only when stripModelPrefixStrict returns non-null for its
        // SSID.
        String vendor = DeviceSupport.stripModelPrefixStrict(hotSpot.ssid, null);
        return vendor != null;
    }

    /**
     * Formats the go-to-Wi-Fi-settings string with example SSID patterns for pelnoren or exetetc,
     * and an empty example for other product types. It then appends tip and, on confirm, closes
     * the dialog and opens the system Wi-Fi settings.
     */
    private void showWifiSettingTip(String tip) {
        StringBuilder exampleBuilder = new StringBuilder();
        if (AppConfig.productType == AppConfig.ProductType.Custom_pelnoren_app) {
            exampleBuilder.append("GHAC_DVR_XXX");
            exampleBuilder.append("或");
            exampleBuilder.append("GAC_DVR_XXX");
        } else if (AppConfig.productType == AppConfig.ProductType.Custom_exetetc_app) {
            exampleBuilder.append("YXYT_XXX");
        }
        String text = String.format(getResString(R.string.device_connect_go_to_wifi_setting), exampleBuilder.toString());
        InfoDialog dialog = DialogFactory.createMessageDialog(activity, text + tip);
        dialog.cancelable = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EmuiUtils.openWifiSettings();
            }
        });
        dialog.show();
    }


    /**
     * Removes the first displayed device. It zeroes and persists the remote preview counters,
     * clears the unread message count, disconnects the device, removes it from the list and the
     * stored table, forces an update info refresh and rebuilds the view. Does nothing when no
     * device is displayed.
     */
    private void deleteCurrentDevice(){
        if (AppServices.getInstance().deviceManager.getDisplayDevices().isEmpty()) {
            return;
        }
        // Re-read from the display list instead of relying on currentDevice, which message
        // handlers may reach while it is null or outdated.
        currentDevice=AppServices.getInstance().deviceManager.getDisplayDevices().get(0);
        VodService.retryDelay=0;
        VodService.retryLimit=0;
        //清除msg 和 push消息
        if (AppServices.getInstance().alarmManager.msgCount > 0) {
            AppServices.getInstance().alarmManager.msgCount = 0;
            updateMsgIcon();
        }
        //清空远程预览计时
        Prefs.put("remote_last_time_tagint", VodService.retryLimit);
        Prefs.put("remote_last_num_tagint", VodService.retryDelay);
        AppServices.getInstance().deviceManager.disconnectDevice(currentDevice);
        AppServices.getInstance().deviceManager.getDevices().remove(currentDevice);
        AppServices.getInstance().deviceManager.deviceDao.deleteByBssid(currentDevice.bssid);
        AppServices.getInstance().updateManager.forceRefreshUpdateInfo();
        currentDevice = null;
        // updateDeviceView makes the next displayed device, if there is one, the new
        // currentDevice.
        updateDeviceView();
    }

    /**
     * When the mobile-data warning is shown, the preview is started from that dialog's confirm
     * button instead, so it must not start here as well.
     */
    private void tryRemoteLive() {
        boolean mShown = showMobileDataWarning();
        if (mShown) { return;}
        startRemotePreview();
    }

    /**
     * Checks internet access asynchronously. With access, the preview path continues at once;
     * without it, ensureInternet tries to switch networks and its callbacks continue or report
     * failure. The Comparable is used only as a boolean callback, and both of its paths return 0.
     */
    private void ensureNetworkReady() {
        //查看当前通道是否有网络
        wifiNetworkManager.checkInternetAsync(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean aBoolean) {
                if (aBoolean) {
                    tryRemoteLive();
                    return 0;
                }
                wifiNetworkManager.ensureInternet(new DefaultConnectCallback() {

                    @Override
                    public boolean onPreConn(boolean success, boolean tip) {
                        // On a failed pre-connect, loading dialogs are closed and the
                        // wait-for-internet-switch message is shown; the returned value passes
                        // success back to ensureInternet.
                        if (success) {
                            tryRemoteLive();
                        }else {
                            LoadingDialog.dismissAll();
                            String msg = getString(R.string.comm_con_wait_internet_switch);
                            DialogUtils.create(activity, msg).dismissWithCode(30);
                        }
                        return success;
                    }

                    @Override
                    public void onConnectResult(boolean success, boolean tip) {
                        // Loading dialogs are closed whatever the result; only success goes on to
                        // the preview.
                        LoadingDialog.dismissAll();
                        if (success) {
                            tryRemoteLive();
                        } else {
                            ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                        }
                    }
                });
                return 0;
            }
        });
    }




    /**
     * 远程预览
     * 先检查今日预览次数和时长是否已达上限
     */
    private void doRemoteLive() {
        VLog.v(TAG , "doRemoteLive");
        // Uses getDevices, not the display list, for this check.
        if (AppServices.getInstance().deviceManager.getDevices().isEmpty()) {
            ToastUtils.showLong(R.string.text_no_device);
            return;
        }
        if(!CommonUtil.IsToday((Long)(Prefs.get("remote_last_time_taglong", 0L)))){
            VodService.retryDelay=0;
            VodService.retryLimit=0;
            Prefs.put("remote_last_time_tagint", 0);
            Prefs.put("remote_last_num_tagint", VodService.retryDelay);
        }else{
            VodService.retryLimit=(int)Prefs.get("remote_last_time_tagint", 0);
            VodService.retryDelay=(int)Prefs.get("remote_last_num_tagint",0);
        }
        VLog.v(TAG,"doRemoteLive Limit:"+VodService.retryDelay+" "+VodService.retryLimit);
        // retryDelay is checked against maxQueryCount first, then retryLimit against
        // sessionTimeoutMs; reaching either limit shows its toast and returns.
        if(VodService.retryDelay>=VodService.maxQueryCount){
            ToastUtils.showLong("您今天的远程预览次数已达上限（20次），长时间预览易导致整车亏电，请明天再试。");
            return;
        }
        if(VodService.retryLimit>=VodService.sessionTimeoutMs){
            ToastUtils.showLong("您今天的远程预览时长已达上限（40分钟），长时间预览易导致整车亏电，请明天再试。");
            return;
        }
        ensureNetworkReady();
    }

    /**
     * Subscribes msgArrival to each id listed, on five sources; onDestroy removes this listener
     * from all five. Called from onCreateView after initView.
     */
    private void registerMsgs() {
        phoneManager.addListener(131587, this);
        phoneManager.addListener(327681, this);
        phoneManager.addListener(327682, this);
        phoneManager.addListener(2162690, this);
        phoneManager.addListener(2162691, this);
        phoneManager.addListener(201731, this);
        AppServices.getInstance().deviceManager.addListener(262917, this);
        AppServices.getInstance().deviceManager.addListener(MsgIds.DEVICE_WIFI_NETWORK_INFO_CHANGE, this);
        AppServices.getInstance().configManager.addListener(MsgIds.CONFIG_WIFI_AUTO_DOWN_FILE, this);
        AppServices.getInstance().updateManager.addListener(459013, this);
        AppServices.getInstance().vodManager.addListener(264705, this);
    }

    /**
     * With a VPN active, only a dialog offering VPN settings is shown. Otherwise, if neither the
     * device nor its first child is connected, or the device does not answer
     * pingDeviceByQueryInfo, the network is activated through NetworkUtils with a ConfirmCallBack.
     * A connected and answering device is handed to the owning activity at once with
     * android.R.id.checkbox. currentDevice must be non-null on that path.
     */
    private void intoDevice(){
        VLog.v(TAG, "intoDevice");
        if(WifiNetworkManager.isVpnUsed()){
            final InfoDialog dialog = DialogFactory.createMessageDialog(getContext(), this.getResString(R.string.device_connect_vpn_tip));
            dialog.setConfirmText(this.getResString(R.string.h265_warn_setting));
            dialog.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_VPN_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e0) {
                        VLog.e(TAG, e0.toString());
                        // 系统没有对应的设置,则打开全部的设置
                        intent.setAction(Settings.ACTION_SETTINGS);
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }else {
            if(!currentDevice.isConnected&&(currentDevice.getFirstChild() == null || !currentDevice.getFirstChild().isConnected)||!wifiNetworkManager.pingDeviceByQueryInfo(currentDevice.ipAddr))
            {

                // For exetetc and pelnoren the phone must already be on a supported camera SSID
                // that matches the stored device's bssid, ssid and IP address. Otherwise the Wi-Fi
                // tip or the auto-connect tip is shown and activation is skipped.
                if (AppConfig.productType == AppConfig.ProductType.Custom_exetetc_app ||
                        AppConfig.productType == AppConfig.ProductType.Custom_pelnoren_app) {
                    WifiHandler.WifiItem wifiInfo = wifiNetworkManager.wifiHandler.getCurrentWifi();
                    if (wifiInfo == null) {
                        String text = "没有找到当前连接的wifi info";
                        showWifiSettingTip("");
                        VLog.v(TAG, text);
                        return;
                    }
                    if(!isSupportedWifi(wifiInfo)){
                        String text = "不支持连接这个设备 wifiInfo:" + wifiInfo;
                        showWifiSettingTip("");
                        VLog.v(TAG, text);
                        return;
                    }
                    if (!wifiNetworkManager.wifiHandler.checkCameraWifiMatch(currentDevice.bssid, currentDevice.ssid, currentDevice.ipAddr)) {
                        //弹出提示框
                        showAutoConnectTip();
                        String text = "当前连接的设备不是" + currentDevice.deviceName;
                        VLog.v(TAG, text);
                        return;
                    }
                }
                NetworkUtils.activateNetwork(activity, currentDevice, new ConfirmCallBack(currentDevice), false, true);
            }else {
                // A direct entry clears the failure count, so the guide fallback needs two new
                // asynchronous failures.
                failCount = 0;
                ((AbsActionbarActivity) activity).onMsg(android.R.id.checkbox, currentDevice);
            }
        }
    }


    /**
     * Clears vodManager.interrupted, shows a wait dialog and runs vodManager.doRemoteLive off the
     * main thread. -100 and -1 close the dialog and dispatch 2162691 with -100 or null, which
     * msgArrival turns into showRemoteError. Any other result keeps the dialog open with a dismiss
     * listener and a cancel callback, and message 2162690 later opens the player.
     */
    private void startRemotePreview() {
        AppServices.getInstance().vodManager.interrupted = false;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... objects) {
                return AppServices.getInstance().vodManager.doRemoteLive();
            }

            @Override
            protected void onPostExecute(Integer rstCode) {
                VLog.v(TAG, "remotePriview:" + rstCode);
                super.onPostExecute(rstCode);
                if (rstCode == -100) {
                    if (remoteDialog != null) {
                        remoteDialog.dismiss();
                    }
                    AppServices.getInstance().phoneManager.dispatchMessage(2162691,-100);
                } else if (rstCode == -1) {
                    if (remoteDialog != null) {
                        remoteDialog.dismiss();
                    }
                    AppServices.getInstance().phoneManager.dispatchMessage(2162691,null);
                } else {
                    if (remoteDialog != null) {
                        // If the dialog closes without a user cancel and the vod manager is still
                        // not connected, the error is dispatched with null, so showRemoteError
                        // shows the generic text.
                        remoteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!AppServices.getInstance().vodManager.interrupted) {
                                    if (!AppServices.getInstance().vodManager.isConnected()) {
                                        AppServices.getInstance().phoneManager.dispatchMessage(2162691,null);
                                    }
                                }
                            }
                        });
                        // Cancel sets interrupted first, which makes msgArrival ignore a later
                        // 2162690. It then unsubscribes both MQTT topics for this device and calls
                        // setLiveState with true; an MqttException is only printed.
                        remoteDialog.setCallback(new app.callback.ResultCallback() {
                            @Override
                            public Object callBack(Object param) {
                                AppServices.getInstance().vodManager.interrupted = true;

                                if (currentDevice != null && AppServices.getInstance().vodManager.isConnected()) {
                                    try {
                                        AppServices.getInstance().vodManager.mqttClient.unsubscribe("device/zhibo/playUrl/"
                                                + currentDevice.devUuid);
                                        AppServices.getInstance().vodManager.mqttClient.unsubscribe("device/awaken/" + currentDevice.devUuid);
                                    } catch (MqttException e) {
                                        e.printStackTrace();
                                    }
                                    AppServices.getInstance().vodManager.setLiveState(currentDevice.vodDevice, true);
                                }
                                return null;
                            }
                        });
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Kept in a field so msgArrival can dismiss it when the play URL message arrives;
                // every preview attempt replaces it.
                remoteDialog = new WaitingCancelDialog(activity, getResString(R.string.remote_camera_link_tip));
                remoteDialog.setLoading(true);
                remoteDialog.dismissWithCode(180);
            }
        });
    }



    @Override
    public void onDeviceDisconnected(Device d) {
        VLog.v(TAG,"disconnected:"+d);
        if(activity==null){
            return;
        }
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ShakeHandsService.class);
                activity.stopService(intent);
                ShakeHandsService.setEnabled(false);
            }
        });
    }

    @Override
    public void onStop2(Device d) {
        VLog.v(TAG,"connected:"+d);
        if(activity==null){
            return;
        }
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ShakeHandsService.class);
                ShakeHandsService.setEnabled(true);
                activity.stopService(intent);
                activity.startService(intent);
            }
        });

    }


    @Override
    public void onVisibilityChanged(boolean visible) {

        this.visible=visible;
        NetworkUtils.isConnecting = false;
        DeviceManager2.busy=false;
        activity.invalidateOptionsMenu();
        if (uiHandler != null) {
            // Removing pending 102 messages first keeps a single loop; each 102 schedules the next
            // one, so two queued messages would start two loops.
            uiHandler.removeMessages(102);
            uiHandler.sendEmptyMessage(102);
        }

        if (!visible) {
            pollDeviceStatus();
        }
    }

    @Override
    public String getTitle() {
        return  null;
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Asks for confirmation before deleteCurrentDevice, and shows a toast instead when nothing is
     * displayed.
     */
    public void confirmDeleteDevice() {
        if (AppServices.getInstance().deviceManager.getDisplayDevices().isEmpty()) {
            ToastUtils.showLong(R.string.camera_delete_null);
            return;
        }
        final InfoDialog dialog = DialogFactory.createMessageDialog(activity, getResString(R.string.setting_con_confirm_delete_device));
        dialog.cancelable = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteCurrentDevice();
            }
        });
        dialog.show();
    }

    @Override
    public boolean msgArrival(int msgId, Object msgObj) {
        switch (msgId) {
            case 131587:
            case MsgIds.DEVICE_WIFI_NETWORK_INFO_CHANGE:
            case 264705:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDeviceStatus();
                    }
                });
                break;
            case 201731:
                updateMsgIcon();
                break;
            // A failed device match blocks auto-connect until the next onResume, removes the
            // stored device and shows the Wi-Fi tip with a forget-network hint.
            case 262917://匹配设备失败
                allowAutoConnect = false;
                deleteCurrentDevice();
                showWifiSettingTip("如修改过密码请“忘记网络”后再重新连接。");
                break;
            case 327681:
                pollDeviceStatus();
                break;
            case 327682:
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDeviceStatus();
                    }
                });
                break;
            // Copies the Boolean payload to each device's autoDown and, for root nodes, to the
            // first child as well; msgObj must be a Boolean.
            case MsgIds.CONFIG_WIFI_AUTO_DOWN_FILE: {
                VLog.v(TAG, "GlobalMsgID.CONFIG_WIFI_AUTO_DOWN_FILE");
                if (AppServices.getInstance().deviceManager.getDevices() != null && AppServices.getInstance().deviceManager.getDevices().size() > 0) {
                    for (Device device : AppServices.getInstance().deviceManager.getDevices()) {
                        device.autoDown = (Boolean) msgObj;
                        if (device.isRootNode()) {
                            device.children.get(0).autoDown = (Boolean) msgObj;
                        }
                    }
                }
                break;
            }
            case 459013:
                deleteCurrentDevice();
                break;
            // The play URL subscription and the player launch happen only while the user has not
            // cancelled and vodManager.wokenUp is set. The topic is built from the first stored
            // device's uuid.
            case 2162690: {
                if (AppServices.getInstance().vodManager.interrupted) {
                    VLog.i(TAG, "vodService isCancelRemotePrivew ture");
                    break;
                }
                if (!AppServices.getInstance().vodManager.wokenUp) {
                    VLog.i(TAG, "vodService onlineStatus false");
                    break;
                }
                try {
                    AppServices.getInstance().vodManager.mqttClient.subscribe("device/zhibo/playUrl/"
                            + AppServices.getInstance().deviceManager.getDevices().get(0).devUuid);
                } catch (MqttException e) {
                    VLog.e(TAG, e.getMessage());
                }
                // If the remote player is already the current activity, only the subscription is
                // renewed and no new intent is sent.
                if (VApplication.getApplication().curActivity != null
                        && VApplication.getApplication().curActivity instanceof RemoteLiveQiniuPlayerActivity) {
                    VLog.v(TAG, "retryView,un intent");
                    break;
                }
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteDialog != null) {
                            remoteDialog.dismiss();
                        }
                        Intent intent = new Intent(activity, RemoteLiveQiniuPlayerActivity.class);
                        intent.putExtra("extra_uuid", currentDevice.devUuid);
                        intent.putExtra("extra_bssid", currentDevice.bssid);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(intent);
                    }
                });
                break;
            }
            // msgObj is an Integer error number or null; null becomes 0, which gives the generic
            // failure text.
            case 2162691:
                int errno = 0;
                if (msgObj != null) {
                    errno = (int) msgObj;
                }
                showRemoteError(errno);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_mine_msg, menu);
        mineMsgItem = menu.findItem(R.id.action_mine_msg);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rv = initView(inflater);
        registerMsgs();
        return rv;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        phoneManager.removeListener(this);
        AppServices.getInstance().updateManager.removeListener(this);
        AppServices.getInstance().configManager.removeListener(this);
        AppServices.getInstance().vodManager.removeListener(this);
        AppServices.getInstance().deviceManager.removeListener((MsgListener) this);
        AppServices.getInstance().deviceManager.primaryListener = null;
        if (uiHandler != null) {
            uiHandler.cancelAll();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mineMsgItem == null) {
            return;
        }
        mineMsgItem.setVisible(visible);
        updateMsgIcon();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (uiHandler != null) {
            uiHandler.removeMessages(102);
            uiHandler.sendEmptyMessage(102);
        }
        updateDeviceView();
        DeviceDownloadManager.needDownCloud = false;
        RemotePlayCall.getInstance().actionEventCallBack(256,null);//当前主界面在onResume中
        pollDeviceStatus();
        if(AppConfig.productType==AppConfig.ProductType.Custom_exetetc_app||AppConfig.productType==AppConfig.ProductType.Custom_pelnoren_app){

                autoAddDevice();

        }
        // Set after autoAddDevice, so a 262917 failure blocks the attempt in this resume but not
        // the one in the next.
        allowAutoConnect=true;
    }

    /**
     * On confirm the stored device is removed first, so autoAddDevice, which needs currentDevice
     * to be null, can add the camera on the current Wi-Fi.
     */
    public void showAutoConnectTip(){
       final InfoDialog dialog = DialogFactory.createMessageDialog(activity, getResString(R.string.tips_delete_device_auto_connect));
        dialog.cancelable = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteCurrentDevice();
                autoAddDevice();
            }
        });
        dialog.show();
    }

    /**
     * Sets currentDevice.hasConfig to true when the latest scan contains its bssid or its
     * thirdDeviceBssid, then updates the button. Example: a device with bssid A and scan results
     * [B, A] gets hasConfig true. With Wi-Fi off the list is cleared first, so hasConfig stays
     * false.
     */
    public void refreshDeviceStatus(){
        List<WifiHandler.WifiItem> oldWifis = wifiNetworkManager.wifiHandler.getScanResults();
        if (currentDevice == null) {
            updateDeviceView();
            return;
        }
        currentDevice.hasConfig = false;
        if (!wifiNetworkManager.wifiHandler.isWifiOn()) {
            oldWifis.clear();//wifi关闭时，部分系统能获取lastScanResult列表，过滤掉；
        }
        for (WifiHandler.WifiItem wifi : oldWifis) {
            if ((!StringUtils.isEmpty(currentDevice.bssid) && currentDevice.bssid.equals(wifi.bssid)) ||
                    (!StringUtils.isEmpty(currentDevice.thirdDeviceBssid) && currentDevice.thirdDeviceBssid.equals(wifi.bssid))) {
                currentDevice.hasConfig = true;
                break;
            }
        }

        VLog.v(TAG, "updateStatus isOnLine:" + currentDevice.hasConfig+ " isConnected:" +currentDevice.isConnected+" "+oldWifis);
        updateConnectButton();
    }

    /**
     * Uses alarmManager.msgCount, or JacAlarmManager.alarmMessageCount for Custom_ami_app, and
     * shows the highlighted icon when the count is above 0.
     */
    public void updateMsgIcon() {
        if (mineMsgItem == null) {
            return;
        }
        long msgCount = AppServices.getInstance().alarmManager.msgCount;

        if (AppConfig.productType == AppConfig.ProductType.Custom_ami_app) {
            msgCount = JacAlarmManager.alarmMessageCount;
        }
        VLog.v(TAG,"msgNum:" + msgCount);
        mineMsgItem.setIcon(getResources().getDrawable(msgCount > 0 ?R.drawable.actionbar_msg_pre : R.drawable.actionbar_msg_nomal));
    }
    /**
     * Result handler that intoDevice passes to NetworkUtils.activateNetwork. Result 0 resets
     * failCount and hands the device to the owning activity with android.R.id.checkbox. A non-zero
     * result adds to failCount and shows the fail toast only when async is true. Returns true
     * whenever it completes.
     */
    private class ConfirmCallBack implements ResultCallback {
        private Device device;
        public ConfirmCallBack(Device device) {
            this.device = device;
            boolean isConnected = device.isConnected;
        }

        void notifyOwner(boolean success) {
            ((AbsActionbarActivity) activity).onMsg(android.R.id.checkbox, device);
        }

        boolean onConnNetFailed(int rstCode, boolean showToast) {
            VLog.v(TAG, "onConnNetFailed:" + rstCode + " " + showToast);
            if (showToast) {
                ToastUtils.showLong(R.string.camera_connect_fail);
            }
            return true;
        }

        @Override
        public boolean onResult(Object obj, boolean async) {
            // obj must be an Integer; this cast sits outside the try, so any other type throws to
            // the caller.
            int rstCode = (int) obj;
            try {
                VLog.v(TAG, "CamerasFragment.ConfirmCallBack.numCallBack " + Integer.toHexString(rstCode) + " " + async);
                if (rstCode == 0) {
                    failCount = 0;
                    notifyOwner(async);
                } else {
                    if (async) {
                        failCount += 1;
                    }
                    onConnNetFailed(rstCode, async);
                }
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
            return true;
        }
    }

    /**
     * Message 102 reschedules itself every 30 seconds and polls each time, so one pending 102
     * keeps the loop running until cancelAll in onDestroy.
     */
    protected WeakOwnerHandler<JacMainFragment> uiHandler = new WeakOwnerHandler<JacMainFragment>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 102:
                    if (uiHandler != null) {
                        this.sendEmptyMessageDelayed(102, 30 * 1000);
                        pollDeviceStatus();
                    }
                    break;
            }
        }
    };

    /**
     * Scans Wi-Fi in the background with a 15-second argument, then refreshes status from the
     * results. If wifiNetworkManager or its handler is null the scan is skipped, but
     * refreshDeviceStatus still runs.
     */
    public void pollDeviceStatus() {
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object param) {
                if (wifiNetworkManager != null && wifiNetworkManager.wifiHandler != null) {
                    wifiNetworkManager.wifiHandler.scanWifi(15 * 1000);
                }
                return null;
            }

            @Override
            protected void doPost(Integer obj) {
                refreshDeviceStatus();
            }
        };
    }


    /**
     * Local entry wins when the device answers at its IP address or was seen in the scan.
     * Otherwise the remote label and the nearby hint appear only when remote is enabled; with
     * remote disabled the label keeps its previous text. currentDevice must be non-null.
     */
    private void updateConnectButton() {
        if (wifiNetworkManager.pingDeviceByQueryInfo(currentDevice.ipAddr) ||currentDevice.hasConfig) {
            connectButton.setText(getResString(R.string.jac_into_device));
            nearbyText.setVisibility(View.GONE);
        }else if(AppFlags.remoteEnabled){
            connectButton.setText(getResString(R.string.jac_into_remote_device));
            nearbyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when it shows the dialog, meaning the caller must not start the preview
     * itself; the confirm button starts it instead. Returns false once the user has been warned or
     * when not on mobile data.
     */
    private boolean showMobileDataWarning() {
        if (!needMobileWarning || !wifiNetworkManager.isMobileNetworkConnected()) {
            return false;
        }
        needMobileWarning = false;
        final InfoDialog dialog = DialogFactory.createMessageDialog(activity, "您当前正在使用移动网络，请确认是否继续？");
        dialog.cancelable = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startRemotePreview();
            }
        });
        dialog.show();

        return true;
    }

    /**
     * Runs only while visible, with no current device and auto-connect allowed, and only when the
     * phone is on a supported camera SSID. postDevConnect calls back with args[0] as the int
     * result and args[1] as the Device.
     */
    private void autoAddDevice() {
        if(!visible) return;
        if(currentDevice == null && allowAutoConnect){
            WifiHandler.WifiItem wifiInfo = wifiNetworkManager.wifiHandler.getCurrentWifi();
            if (wifiInfo == null) {
                VLog.v(TAG, "没有找到当前连接的wifi info");
                return;
            }

            if(!isSupportedWifi(wifiInfo)){
                VLog.v(TAG, "不支持连接这个设备 wifiInfo:" + wifiInfo);
                return;
            }
            NetworkUtils.postDevConnect(activity, wifiInfo, new ArgsFunction() {
                @Override
                public Object invoke(Object... args) {
                    if (args != null && args.length > 0) {
                        int result = (int) args[0];
                        Device dev = (Device) args[1];
                        // On success the player opens, and update checks are unpaused, only if the
                        // fragment is visible to the user; otherwise the device is added silently.
                        if (result == 0) {
                            if (getUserVisibleHint()) {
                                ToastUtils.showLong(R.string.device_add_success);
                                //跳转到PlayerActivity
                                Intent intent = new Intent(activity, LivePlayerActivity.class);
                                intent.putExtra("extra_uuid", dev.getRootDevice().devUuid);
                                intent.putExtra("extra_bssid", dev.getRootDevice().bssid);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("is_from_device_search", true);
                                activity.startActivity(intent);
                                AppServices.getInstance().updateManager.paused = false;
                            }
                            return null;
                        } else {
                            // Known codes pick a specific message and any other code keeps the
                            // generic one. In debug mode the code is appended in hex, for example
                            // 65794 adds "(0x10102)".
                            String text = activity.getString(R.string.camera_connect_fail);
                            if (result == 131842) {
                                text = activity.getString(R.string.device_add_unsupport);
                            } else if (result == 65794) {
                                text = activity.getString(R.string.wifi_pwd_error);
                            } else if (result == 131332) {
                                text = activity.getString(R.string.device_msg_login_rejectee);
                            } else if (result == 131841) {
                                text = activity.getString(R.string.device_msg_login_illegal);
                            }

                            if (AppConfig.debugMode) {
                                text += "(0x" + Integer.toHexString(result) + ")";
                            }
                            ToastUtils.showLong(text);
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * A displayed device becomes currentDevice, its name is shown and its status refreshed. With
     * none, the button gets the connect-camera label, which routes taps to setup. The else branch
     * leaves currentDevice as it was, so callers that remove a device set it to null first.
     */
    private void updateDeviceView() {
        List<Device> devs = AppServices.getInstance().deviceManager.getDisplayDevices();
        VLog.v(TAG, "devs:" + devs);
        if (devs.size() > 0) {
            currentDevice = devs.get(0);
            adLayout.setVisibility(View.GONE);
            deviceNameText.setVisibility(View.VISIBLE);
            deviceNameText.setText(currentDevice.deviceName);
            refreshDeviceStatus();
        } else {
            if (AppConfig.productType == AppConfig.ProductType.Custom_ami_app) {
                adLayout.setVisibility(View.VISIBLE);
            }
            nearbyText.setVisibility(View.GONE);
            deviceNameText.setVisibility(View.INVISIBLE);
            connectButton.setText(getResString(R.string.update_lable_status_connect_camera));
        }
    }

}
