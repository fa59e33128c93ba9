/*
 * Tracks the phone's Wi-Fi and mobile state for an app that switches between the user's normal
 * network and device Wi-Fi networks. startMonitoring creates the system managers, the shared
 * originalNetworkInfo snapshot and the WifiHandler, then registers networkReceiver. Most methods
 * dereference those objects, and notifyNetworkSwitch and restoreOriginalNetwork do nothing until
 * that registration. recordOriginalNetwork captures the network to return to, and connectDevice
 * and reconnectDevice hand device connections to ConnectTask. ensureInternet probes internet
 * access and on failure goes through InternetCheckCallback and AsyncConnectTask to
 * restoreOriginalNetwork.
 */
package app.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;

import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimerTask;

import app.apn.ApnHelper;
import app.apn.WifiHandler;
import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.device3.ConnectCallback;
import app.device3.DataListener;
import app.device3.PhoneManager;
import app.device4.NetworkConnectListener;
import app.device4.VNetworkInfo;
import app.media.DeviceRecord;
import config.Constants;
import net.NetCallback;

/**
 * 网络管理类
 */
public class WifiNetworkManager extends BaseStorage {
    /**
     * Log tag also used by ConnectTask and AsyncConnectTask.
     */
    static final String MODULE = "NetworkMgr";

    private PhoneManager phoneManager;
	/**
	 * Package-private so the connect tasks can poll Wi-Fi enablement; null until startMonitoring.
	 */
	WifiManager mainWifiMgr;
	private ConnectivityManager connectMgr;
    public WifiHandler wifiHandler;
	private SceneStatusManager settings;
	private Context context;
	/**
	 * The same instance is handed to WifiHandler in startMonitoring, so updates made by
	 * recordOriginalNetwork are seen there too.
	 */
	private VNetworkInfo originalNetworkInfo;
	private ArrayList<DataListener> listeners;
	/** 状态：1 切换wifi，2 切换设备， 3 切换网络 */
	private static final int STATE_SWITCH_WIFI = 1, STATE_SWITCH_DEVICE = 2, STATE_SWITCH_NETWORK = 3;
	/**
	 * Holds the action of the last notifyNetworkSwitch call with non-null data; notifyDeviceSwitch
	 * reads it to skip repeated device notifications.
	 */
	private int switchState = 1;
	/** 恢复原始网络次数计数 */
	private int retryCounter = 0;
    /**
     * Starts as a listener with no device; reconnectDevice replaces it, clearPendingConnect resets
     * it and canConnect asks whether it is idle.
     */
    private NetworkConnectListener pendingConnect = new NetworkConnectListener(null);

	/**
	 * Set only after registerReceiver in startMonitoring; gates notifyNetworkSwitch and
	 * restoreOriginalNetwork.
	 */
	private boolean receiverRegistered = false;

	/**
     * 构造函数
     *
     * @param phoneManager
     * @param context
     */
    public WifiNetworkManager(PhoneManager phoneManager, Context context) {
        this.phoneManager = phoneManager;
        this.context = context;
        this.settings = phoneManager.sysInfoManager;
        listeners = new ArrayList<DataListener>();
    }

	/**
	 * One refresh per 2 seconds: events at 0, 1500 and 2500 ms refresh at 0 and 2500 only, since
	 * 1500 is not more than 2000 after the last refresh.
	 */
	private void refreshScanResults() {
		long now = System.currentTimeMillis();
		if (now - lastScanTime > 2000) {
			lastScanTime = now;
			wifiHandler.getScanResultList();
			phoneManager.dispatchMessage(131587, null);
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread; it updates
	 * detailedState, which ConnectTask reads to pick a failure code.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
            VLog.d(MODULE, "BroadcastReceiver intent.getAction():" + intent.getAction());
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				VLog.v(MODULE, "BroadcastReceiver wifiStateRecv action:SCAN_RESULTS_AVAILABLE_ACTION");
				//wifi扫描完成
				refreshScanResults();
			} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				//有关网络状态的改变
				NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (netInfo == null) return;
				refreshScanResults();
				detailedState = netInfo.getDetailedState();
				VLog.v(MODULE, "BroadcastReceiver wifiStateRecv action:NETWORK_STATE_CHANGED_ACTION: "+detailedState
						+" isConnected():"+netInfo.isConnected()+" name:"+netInfo.getExtraInfo());
				switch (detailedState) {
					case CONNECTED:
						{
							WifiInfo wifiInfo = mainWifiMgr.getConnectionInfo();
							if (wifiInfo == null) return;
							// 去除ssid或bssid的引号。
							String bssid = WifiHandler.unquote(wifiInfo.getBSSID());
							String ssid = WifiHandler.unquote(wifiInfo.getSSID());
							VLog.d(MODULE, "phoneMgr.isDeviceWifiInfo(bssid, ssid)"+ phoneManager.containsPair(bssid, ssid)+" ssid:"+ssid);

							VLog.d(MODULE, "isInternetConnected()"+ isInternetConnected());
							// Joining any AP that is not a known device BSSID/SSID pair while some
							// link is up makes it the new original network.
							if (!phoneManager.containsPair(bssid, ssid) && isInternetConnected()) {
								recordOriginalNetwork();
								notifyNetworkSwitch(STATE_SWITCH_NETWORK, originalNetworkInfo);
							}

							// Repeats that check 5 seconds later, since the link may not be usable
							// yet when CONNECTED arrives.
							scheduleInternetCheck(bssid, ssid);

							// Empty SSIDs and those containing "unknown" are not announced.
							if (!StringUtils.isEmpty(ssid) && !ssid.contains("unknown")) {
								phoneManager.dispatchMessage(132097, ssid);
								phoneManager.dispatchMessage(201729, null);
							}
							break;
						}
					case DISCONNECTED:
						{
							// Listeners get false for the Wi-Fi switch; other DetailedState values
							// only update detailedState.
							notifyNetworkSwitch(STATE_SWITCH_WIFI, false);
							phoneManager.dispatchMessage(131842, false);
							break;
						}
					default:
						break;
				}
			}
			else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo gpsNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                StringBuilder msg = new StringBuilder();
                msg.append("\n");
                msg.append("REASON:"+intent.getStringExtra("reason"));
                msg.append(" INFO:"+intent.getStringExtra("extraInfo"));
                msg.append("\n");
                if(gpsNetInfo != null) {
                    msg.append("gprs-Network: isConnected:"+gpsNetInfo.isConnected()
                            +" isAvailable:"+gpsNetInfo.isAvailable()
                            +" getExtraInfo:"+gpsNetInfo.getExtraInfo()
                            +" getDetailedState:"+gpsNetInfo.getDetailedState());
                    msg.append("\n");
                }
                if(wiNetInfo != null) {
                    msg.append("wifi-Network: isConnected:"+wiNetInfo.isConnected()
                            +" isAvailable:"+wiNetInfo.isAvailable()
                            +" getExtraInfo:"+wiNetInfo.getExtraInfo()
                            +" getDetailedState:"+wiNetInfo.getDetailedState());
                    msg.append("\n");
                }
                VLog.v(MODULE,"BroadcastReceiver wifiStateRecv action:CONNECTIVITY_ACTION "+msg);
                // Only mobile connected while Wi-Fi is not leads to a dispatch; the rest of this
                // branch only logs.
                if (gpsNetInfo != null && wiNetInfo != null) {
                    if (gpsNetInfo.isConnected() && !wiNetInfo.isConnected()) {
                        phoneManager.dispatchMessage(132098, false);
                    }
                }
            }
			else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				//wifi的状态改变
				int mWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				VLog.v(MODULE, "mWifiState:"+mWifiState);
				switch (mWifiState) {
					case WifiManager.WIFI_STATE_DISABLED:
						phoneManager.dispatchMessage(327682, null);
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						phoneManager.dispatchMessage(327681, null);
						break;
				}
			}
		}
    };

    /**
     * Last DetailedState from a NETWORK_STATE_CHANGED broadcast; null until one arrives.
     */
    NetworkInfo.DetailedState detailedState;

	 // 上次刷新扫描结果的时间
    private long lastScanTime;

	/**
	 * Only the current connection is checked, so a saved but inactive network with this BSSID
	 * still gives -1.
	 */
	public int getNetworkIdForBssid(String bssid) {
		if (StringUtils.isEmpty(bssid)) return -1;
		WifiInfo currentInfo = mainWifiMgr.getConnectionInfo();
		if (currentInfo != null && bssid.equals(WifiHandler.unquote(currentInfo.getBSSID()))) {
			return currentInfo.getNetworkId();
		}

		return -1;
	}

	/**
	 * 搜索设备
	 */
	public synchronized List<Device> searchDevices(boolean updateDhcp, WifiHandler.WifiItem connInfo) {
		 // Empty list when updateDhcp is true or connInfo is null; otherwise a single Device at
		 // Constants.CAMERA_IP. The DHCP info is only logged.
		 List<Device> devs = new ArrayList<Device>();
        if (updateDhcp) return devs;

		try {
			VLog.v(MODULE, "---getDhcpInfo():" + mainWifiMgr.getDhcpInfo());

			if (connInfo != null) {
				devs.add(new Device(Constants.CAMERA_IP));
				return devs;
			}
		} catch (Exception ex) {
			VLog.e(MODULE, "NetworkMgr.searchDevice", ex);
		}
        return devs;
    }

    public void removeNetwork(int networkId) {
        // Removal needs automatic Wi-Fi control on and a real id, not -1.
        if (AppServices.getInstance().configManager.config.autoWifiCtrl && networkId >= 0) {
            mainWifiMgr.removeNetwork(networkId);
        }
    }

    // 网络变化状态通知
    public void notifyNetworkSwitch(int action, Object obj) {
		// The null check runs before switchState is set, so a null obj leaves the state unchanged.
		if (!receiverRegistered) return;
		synchronized (listeners) {
			LogcatUtils.printStack(MODULE, "notifyNetworkSwitchChange action:"+action+" obj:"+obj);
			if (null == obj) return;
			this.switchState = action;
			for (DataListener listener : listeners) {
				try {
					VLog.v(MODULE, "notifyNetworkSwitchChange listener:"+listener.getClass().getName());
					// obj must match the action: Boolean for 1, Device for 2, VNetworkInfo for 3.
					// A ClassCastException is caught per listener, so the rest still run. The
					// dispatchMessage calls run once per listener.
					if (STATE_SWITCH_WIFI == action) {
						listener.onStateChanged((Boolean) obj);
					} else if (STATE_SWITCH_DEVICE == action) {
						listener.onEntryUpdate((Device) obj);
						phoneManager.dispatchMessage(131842, false);
					} else if (STATE_SWITCH_NETWORK == action) {
						listener.onTaskUpdate((VNetworkInfo) obj);
						phoneManager.dispatchMessage(MsgIds.PHONE_INTERNET_CONNECTED, null);
					}
				} catch (Exception ex) {
					VLog.e(MODULE, listener.getClass().getName() + " " + action + " " + obj, ex);
				}
			}
		}
    }

    public void connectDevice(Device dev, long connTimeout, ConnectCallback callback) {
        // A null callback returns with no notification; a null device gets onException(196865).
        if (null == callback) return;

        if (null == dev) {
            callback.onException(196865);
            return;
        }

        boolean isConnected = false;
        // 移动网络
        if (dev.devType == 2) {
            // For devType 2 any Wi-Fi link or mobile data counts as connected; other devices need
            // the current Wi-Fi to match their BSSID, SSID and IP.
            isConnected = wifiHandler.isWifiLinkUp() || isMobileNetworkConnected();
        } else {
            isConnected = wifiHandler.checkCameraWifiMatch(dev.bssid, dev.ssid, dev.ipAddr);
        }
        boolean isInterentConnected = wifiHandler.isWifiConnected();
        // onPreConn decides whether to stop here; if it stops and the device is already reachable,
        // a non-forced device switch is sent.
        if (callback.onPreConn(isConnected, isInterentConnected)) {
            //dispatch connect success msg
            if (isConnected) notifyDeviceSwitch(false, dev);
            return;
        }

        ConnectTask connTask = new ConnectTask(this, "NetworkConnectTask", callback, dev, connTimeout);
        connTask.start();
    }

    // 默认给20 S连接时间
    public void connectDeviceDefault(Device dev, ConnectCallback callback) {
        connectDevice(dev, 20000, callback);
    }

    public boolean canConnect() {
        return !pendingConnect.isIdle();
    }

    public void checkInternetAsync(final Comparable<Boolean> listener) {
        // For the Custom_jac_app product, being on the first device's camera Wi-Fi counts as
        // internet, and the listener is called at once on the caller's thread.
        if(AppConfig.productType == AppConfig.ProductType.Custom_jac_app && !AppServices.getInstance().deviceManager.getDevices().isEmpty()) {
            if(isCameraWifiConnected((Device) AppServices.getInstance().deviceManager.getDevices().get(0))) {
                if (listener != null) {
                    listener.compareTo(true);
                }
                return;
            }
        }

        // Delivers the result on the main looper: arg1 0 becomes compareTo(true), anything else
        // compareTo(false).
        final Handler data_handler = new Handler(this.context.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (listener != null) {
                    listener.compareTo(msg.arg1 == 0);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    HttpProbeTask probe = new HttpProbeTask("https://www.baidu.com");
                    Thread th = new Thread(probe);
                    th.start();
                    // Waits at most 2 seconds; an unfinished probe still reads 0, so the check
                    // fails and any later response is ignored.
                    th.join(2000);
                    message.arg1 = (probe.getResponseCode() == 200) ? 0 : -1;
                } catch (Exception e) {
                    message.arg1 = -1;
                    e.printStackTrace();
                } finally {
                    // In finally so the listener gets exactly one answer, even after an exception.
                    data_handler.sendMessage(message);
                }
            }
        }).start();
    }

    // 测试wifi是否有网络
    public void ensureInternet(final ConnectCallback callback) {
		if (AppConfig.debugMode) {
			LogcatUtils.printStack(MODULE, null);
		}

        // Without a callback an already-connected phone skips the probe; with one, onPreConn
        // decides. Otherwise the probe runs and a failure starts the restore.
        if (null == callback) {
            if (isInternetConnected()) return;
        } else {
            boolean isConnected = isInternetConnected();
            boolean isInterentConnected = isWifiInternetConnected();
            if (callback.onPreConn(isConnected, isInterentConnected)) {
				VLog.v(MODULE, "pre conn, internet ok, return.");
                return;
            }
        }

        checkInternetAsync(new InternetCheckCallback(this, callback));
    }

    /** 离线地图：地图包要联网下载，这里只先把网络切回互联网 */
    public void openOfflineMaps(NetCallback callback) {
        ensureInternet(null);
    }

    public void addListener(DataListener listener) {
		if (listener == null) return;
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
    }
    public void removeListener(DataListener listener) {
		if (listener == null) return;
		synchronized (listeners) {
			listeners.remove(listener);
		}
    }

    // 恢复原始网络状态
    public void restoreOriginalNetwork(final boolean isForce) {
		// A non-forced restore also needs settings.isImportantState() to be true.
		if (!receiverRegistered) return;
		if(!isForce && !settings.isImportantState()){
		    return;
        }

        clearPendingConnect();
        // removeDeviceWifis notifies listeners of a Wi-Fi switch of true before deleting device
        // configurations.
        if (AppServices.getInstance().configManager.config.autoWifiCtrl) removeDeviceWifis();

        // Post-increment: the network notification goes out on the 1st, 4th, 7th... call, when the
        // counter reads 0, 3, 6.
        if (retryCounter++ % 3 == 0) {
            if (AppServices.getInstance().isReady() && isInternetConnected()) {
                notifyNetworkSwitch(STATE_SWITCH_NETWORK, originalNetworkInfo);
            }
        }

		// 恢复原始网络
		if (!originalNetworkInfo.wifiEnabled) {
			// The snapshot had Wi-Fi off, so Wi-Fi is switched off instead of reconnected.
			wifiHandler.disableWifi();
		} else {
            if (originalNetworkInfo.wifiInfo != null) {
                // Already back on the original AP by BSSID with a link up: the snapshot takes the
                // live info and nothing is reconnected.
                if (isWifiInternetConnected()) {
                    WifiInfo info = mainWifiMgr.getConnectionInfo();
                    if (info != null && !StringUtils.isEmpty(info.getBSSID())
                            && info.getBSSID().equals(originalNetworkInfo.wifiInfo.getBSSID())) {
                        originalNetworkInfo.wifiInfo = info;
                        return;
                    }
                }

                if (originalNetworkInfo.wifiInfo.getNetworkId() > -1) {
                    VLog.v(MODULE, "restoreOriginalNetwork isForce:"+isForce);
                    // The true flag tells the platform to disable other networks. A non-device
                    // network returns here; a device network falls through to
                    // reconnectSavedNetworks.
                    mainWifiMgr.enableNetwork(originalNetworkInfo.wifiInfo.getNetworkId(), true);

                    if (originalNetworkInfo.wifiInfo != null) {
                        String wifiSsid = originalNetworkInfo.wifiInfo.getSSID();
                        String wifiBssid = originalNetworkInfo.wifiInfo.getBSSID();
                        boolean notDeviceWifi =  phoneManager.findByName(wifiSsid) == null
                                && phoneManager.findByTag(wifiBssid)  == null;
                        if (notDeviceWifi) return;
                    }
                }
            }
            // Also reached with no recorded WifiInfo or a network id of -1.
            VLog.i(MODULE, "normal wifi record exception.");
            // 调用wifi的恢复机制。
            wifiHandler.reconnectSavedNetworks();
        }
    }

    public void notifyDeviceSwitch(boolean isForce, Device dev) {
        // Forced calls always notify; non-forced ones are skipped if the last notification was
        // already a device switch.
        if (!isForce && switchState == STATE_SWITCH_DEVICE) return;
        notifyNetworkSwitch(STATE_SWITCH_DEVICE, dev);
    }

    public boolean isCameraWifiConnected(Device dev) {
		if(mainWifiMgr == null){
			VLog.v(MODULE, "isCameraWifiConnected wifiMgr == null, return. ");
			return false;
		}

        WifiInfo info = mainWifiMgr.getConnectionInfo();
        if (null == dev || null == info) {
			VLog.v(MODULE, "null == dev || info == null, return dev = "+dev+", info = "+info);
			return false;
        }

        String bssid = info.getBSSID();
        String ssid = info.getSSID();
        if (StringUtils.isEmpty(bssid) || StringUtils.isEmpty(ssid)){
			VLog.v(MODULE, "bssid = "+bssid+", ssid = "+ssid+", return false.");
			return false;
        }

		VLog.v(MODULE, "isCameraWifiConnected wifi ssid = "+ ssid +", bssid = "+bssid+", dev.ssid = "+dev.ssid+", bssid = "+dev.bssid);
		// Exact BSSID match against the device, then any child, comes first.
		if (WifiHandler.unquote(bssid).equals(dev.bssid)) return true;

        if (dev.children != null) {
            for(Device child : dev.children) {

                if (WifiHandler.unquote(bssid).equals(child.bssid)) {
                    return true;
                }
            }
        }
        // recordOriginalNetwork stores the BSSID in ssid, the SSID in bssid and the local MAC in
        // apName. So the SSID fallback applies only when the current BSSID equals the recorded
        // BSSID or MAC and the current SSID differs from the recorded SSID.
        if ((bssid.equals(originalNetworkInfo.ssid) || WifiHandler.unquote(bssid).equals(WifiHandler.unquote(originalNetworkInfo.apName)))
                && !ssid.equals(originalNetworkInfo.bssid)) {
            if (WifiHandler.unquote(ssid).equals(dev.ssid)) {
                return true;
            }
            if (dev.children != null) {
                for(Device child : dev.children) {
                    if (WifiHandler.unquote(ssid).equals(child.ssid)) {
                        return true;
                    }
                }
            }
        }
		return false;
    }

    private VTimer internetCheckTimer;
    /**
     * Milliseconds before the repeated internet check after a CONNECTED broadcast.
     */
    private static final long internetCheckDelay = 5000;

    private void clearPendingConnect() {
        this.pendingConnect.reset();
    }

	public void reconnectCheck() {
		recordOriginalNetwork();
	}

	public boolean pingDeviceByQueryInfo(String ip) {
        boolean isContinue = false;
        try {
            if(!TextUtils.isEmpty(ip)){
                String pingUrl = String.format("http://%s/?query_devinfo", ip);
                URL url = new URL(pingUrl);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                try {
                    conn.setConnectTimeout(350);
                    conn.setReadTimeout(150);
                    int code = conn.getResponseCode();
                    VLog.v("NetworkMgr","pingHostByQueryInfo:"+code);
                    if(code == 200) {
                        isContinue = true;
                    }
                } finally {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
        }

        return isContinue;
	}

	public NetworkInfo.DetailedState getDetailedState(){
		return detailedState;
	}

    void recordIfNoConnection() {
        // Records only when no pending connect is active and the phone is not on a device Wi-Fi,
        // so a device network is never saved as the one to return to.
        if (!canConnect() && !isConnectedToDeviceWifi()) {
            recordOriginalNetwork();
        }
    }

    private void scheduleInternetCheck(final String bssid, final String ssid) {
        // Cancelling first keeps only the newest CONNECTED event's check, run with the captured
        // BSSID and SSID.
        cancelInternetCheck();
        internetCheckTimer = new VTimer("check_internet");
        TimerTask st = new TimerTask() {
            @Override
            public void run() {
                VLog.d(MODULE, "phoneMgr.isDeviceWifiInfo(bssid, ssid)"+ phoneManager.containsPair(bssid, ssid));

                VLog.d(MODULE, "isInternetConnected()"+ isInternetConnected());
                if (!phoneManager.containsPair(bssid, ssid) && isInternetConnected()) {
                    recordOriginalNetwork();
                    notifyNetworkSwitch(STATE_SWITCH_NETWORK, originalNetworkInfo);
                }
            }
        };
        internetCheckTimer.schedule(st, internetCheckDelay);
    }

    private void cancelInternetCheck() {
        if (null != internetCheckTimer) {
            internetCheckTimer.cancel();
            internetCheckTimer = null;
        }
    }

    public void startMonitoring() {
		// Must run before most other methods, which use these fields without null checks; the flag
		// is set only after registration.
		mainWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		originalNetworkInfo = new VNetworkInfo();
		wifiHandler = new WifiHandler(this, mainWifiMgr, connectMgr, originalNetworkInfo);

		new ApnHelper(context, connectMgr);

        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);// wifi扫描完成
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);// 网络连接改变
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// wifi状态改变
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        context.registerReceiver(networkReceiver, intentFilter);
		receiverRegistered = true;
    }

	public void resetNetworkState() {
		// ensureInternet returns before any asynchronous probe or restore finishes, so the
		// snapshot records the network as it is now.
		ensureInternet(null);
		// 重置网络状态记录
		recordOriginalNetwork();
	}

	public boolean isConnectedToDeviceWifi() {
		WifiInfo info = mainWifiMgr.getConnectionInfo();
		if (info == null) return false;

		String bssid = info.getBSSID();
		String ssid = info.getSSID();

		if (StringUtils.isEmpty(bssid) || StringUtils.isEmpty(ssid)) return false;
		// 精确匹配 WIFI Bssid
		if (phoneManager.findByTag(WifiHandler.unquote(bssid)) != null) return true;

		// 模糊匹配 WIFI Essid
		boolean isDeviceWifi = false;
		// The SSID lookup applies only under the same crossed-field condition as in
		// isCameraWifiConnected.
		if ((bssid.equals(originalNetworkInfo.ssid) || WifiHandler.unquote(bssid).equals(WifiHandler.unquote(originalNetworkInfo.apName)))
				&& !ssid.equals(originalNetworkInfo.bssid)) {
			isDeviceWifi = phoneManager.findByName(WifiHandler.unquote(ssid)) != null;
		}
		return isDeviceWifi;
	}

	public static boolean isVpnUsed() {
		try {
			Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
			if (niList != null) {
				for (NetworkInterface intf : Collections.list(niList)) {
					// Down interfaces and those without addresses are skipped; an up tun0 or ppp0
					// counts as a VPN, and any Throwable yields false.
					if(!intf.isUp() || intf.getInterfaceAddresses().size() == 0){
						continue;
					}
					VLog.d(MODULE, "isVpnUsed() NetworkInterface Name: " + intf.getName());
					if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
						return true; // The VPN is up
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Written on its own thread while checkInternetAsync reads from another, hence the
	 * synchronized accessors; the code stays 0 without a response.
	 */
	private class HttpProbeTask implements Runnable {
		private String url;
		private int responseCode;

		public HttpProbeTask(String url) {
			this.url = url;
		}

		public synchronized int getResponseCode() {
			return this.responseCode;
		}

		public synchronized void setResponseCode(int responseCode) {
			VLog.v(MODULE, "responseCode = "+responseCode);
			this.responseCode = responseCode;
		}

		@Override
		public void run() {
			VLog.v(MODULE, "Connection start");
			try {
				URL u = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) u.openConnection();
				try {
					connection.setConnectTimeout(500);
					connection.setReadTimeout(500);
					int responseCode = connection.getResponseCode();
					setResponseCode(responseCode);
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			VLog.v(MODULE, "Connection end");
		}
	}

	public boolean isInternetConnected() {
		// Link state only: no request is made, unlike checkInternetAsync.
		return isMobileNetworkConnected() || isWifiInternetConnected();
	}

    public boolean isWifiInternetConnected() {
    	if(null == wifiHandler) {
    		return false;
    	}

        return wifiHandler.isWifiLinkUp();
    }

    public boolean isMobileNetworkConnected() {
		NetworkInfo gpsNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		VLog.v(MODULE, "isMobileNetworkConnected netInfo = "+gpsNetInfo);
		if (gpsNetInfo != null) {
			return gpsNetInfo.isConnected();
		} else {
			return false;
		}

    }

    public boolean isWifiOn() {
        return mainWifiMgr.isWifiEnabled();
    }

    public void reconnectDevice() {
        Device current = phoneManager.currentEntry;
        // Nothing to do without a current device, for devType 2, or when already on its camera
        // Wi-Fi.
        if (current == null || current.devType == 2
                || isCameraWifiConnected(current)) {
            return;
        }

        // The original network is recorded before leaving it. The new listener becomes
        // pendingConnect so canConnect and clearPendingConnect track this attempt, and the root
        // device gets 40 seconds.
        recordOriginalNetwork();
        clearPendingConnect();

        Device root = current.getRootDevice();
		this.pendingConnect = new NetworkConnectListener(root);
        connectDevice(root, 40000, this.pendingConnect);
    }
    // 网络切换前手机网络记录
    public void recordOriginalNetwork() {
		// With Wi-Fi off, a later restore turns Wi-Fi off; with no connection info, wifiInfo is
		// null and the restore falls back to reconnectSavedNetworks.
		originalNetworkInfo.wifiEnabled = mainWifiMgr.isWifiEnabled();
		if (!originalNetworkInfo.wifiEnabled) {
			originalNetworkInfo.wifiInfo = null;
			originalNetworkInfo.wifiConnected = false;
		} else {
			WifiInfo info = mainWifiMgr.getConnectionInfo();
			if (info != null) {
				originalNetworkInfo.wifiInfo = info;
				// Names are crossed: ssid gets the BSSID, bssid the SSID and apName the local MAC.
				// The matching code in this class relies on this layout.
				originalNetworkInfo.ssid = info.getBSSID();
				originalNetworkInfo.bssid = info.getSSID();
				originalNetworkInfo.apName = info.getMacAddress();

				NetworkInfo netInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				originalNetworkInfo.wifiConnected = netInfo != null && netInfo.isConnected();
			} else {
				originalNetworkInfo.wifiInfo = null;
				originalNetworkInfo.wifiConnected = false;
			}
		}

		VLog.i(MODULE, "recordOriginalNetwork " + originalNetworkInfo.toString());
    }

    /**
     * 清除设备相关的已存储Wi-Fi配置
     */
    public void removeDeviceWifis() {
		try {
			LogcatUtils.printStack(MODULE, "removeDeviceWifis");
			// Only reaches listeners when the receiver is registered.
			notifyNetworkSwitch(STATE_SWITCH_WIFI, true);

            // 清除当前网络
			WifiInfo info = mainWifiMgr.getConnectionInfo();
            if (info != null) {
                String bssid = WifiHandler.unquote(info.getBSSID());
                String ssid = WifiHandler.unquote(info.getSSID());

                // The current network goes if its BSSID is a recorded device BSSID or the
                // BSSID/SSID pair is known.
                if (DeviceRecord.isDeviceBssid(bssid) || phoneManager.containsPair(bssid, ssid)) {
					mainWifiMgr.removeNetwork(info.getNetworkId());
                }
            }

			List<WifiConfiguration> configs = wifiHandler.getSavedConfigs();
			if (configs == null || configs.isEmpty()) return;
			for (WifiConfiguration config : configs) {
				// Configs with this exact priority and an SSID matching DeviceSupport's prefix
				// list are removed; others go when their SSID equals any known device SSID. An
				// exception stops the pass and is only logged.
				if (config.priority == 49577 &&
						DeviceSupport.matchesPrefixList(WifiHandler.unquote(config.SSID))) {
					mainWifiMgr.removeNetwork(config.networkId);
					continue;
				}
				if (phoneManager.entries != null) {
					for (Device dev : phoneManager.entries) {
						if (!StringUtils.isEmpty(dev.ssid) && dev.ssid.equals(WifiHandler
								.unquote(config.SSID))) {
							mainWifiMgr.removeNetwork(config.networkId);
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			VLog.v(MODULE, "removeDeviceWifis;" + ex.getMessage());
		}
    }

    public void restoreNetwork() {
		restoreOriginalNetwork(false);
    }
}
