/*
 * Drives the phone's Wi-Fi radio through WifiManager and ConnectivityManager so the app can find,
 * join and verify a device's access point. Scanning starts a scan, polls getScanResults, merges
 * entries that share a BSSID into WifiItem objects held in scanResults, and hands back only SSIDs
 * that DeviceSupport.stripModelPrefix accepts. connectToWifi clears earlier device networks with
 * removeDeviceWifis, builds a configuration with createConfig, retries with the opposite SSID
 * quoting if adding fails, and then enables the resulting network id. Checks such as
 * isCameraWifiOk and checkCameraWifiMatch compare the live SSID and BSSID with targets and fall
 * back to a ping through WifiNetworkManager. Several methods sleep in loops and block their
 * calling thread.
 */
package app.apn;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Build.VERSION;

import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device4.VNetworkInfo;
import app.media.DeviceRecord;
import app.status.WifiNetworkManager;

/**
 * wifi 扫描，连接
 */
public class WifiHandler {
    private static final String TAG = "WifiHandler";
    /**
     * Upper bound in milliseconds on how long scanWifiList waits for the radio to report enabled
     * after enableWifi.
     */
    private static final int AUTO_CONNECT_WAIT = 10000;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private WifiNetworkManager networkManager;
    /**
     * Previously recorded network info; checkCameraWifiMatch reads its bssid, apName and ssid
     * fields to recognise a device that still shows its earlier BSSID.
     */
    private VNetworkInfo savedInfo;
    /**
     * Full merged list from the last getScanResultList call, before prefix filtering; it is
     * replaced, not merged, on each rebuild.
     */
    private List<WifiItem> scanResults;

    /**
     * scanResults starts as an empty list, so getScanResults never returns null before the first
     * scan.
     */
    public WifiHandler(WifiNetworkManager networkManager, WifiManager wifiManager, ConnectivityManager connectivityManager,VNetworkInfo savedInfo) {
        this.networkManager = networkManager;
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
        this.savedInfo=savedInfo;
        scanResults = new ArrayList();
    }

    /**
     * Marks an existing configuration as self-added and gives it the same fixed priority
     * createConfig sets for mode 3, then writes it back with updateNetwork. When phoneManager has
     * no currentEntry, the return inside the try leaves the method before updateNetwork runs.
     */
    private void updateConfigOwner(WifiConfiguration config) {
        if (config != null) {
            try {
                if (AppServices.getInstance().phoneManager.currentEntry == null) {
                    return;
                }
                // The three hidden fields are looked up on the runtime class with
                // getDeclaredField; if any lookup throws, the remaining fields are skipped, the
                // error is logged and updateNetwork still runs.
                Field didSelfAdd = config.getClass().getDeclaredField("didSelfAdd");
                didSelfAdd.setAccessible(true);
                didSelfAdd.set(config, Boolean.valueOf(true));
                Field selfAdd = config.getClass().getDeclaredField("selfAdd");
                selfAdd.setAccessible(true);
                selfAdd.set(config, Boolean.valueOf(true));
                Field priority = config.getClass().getDeclaredField("priority");
                priority.setAccessible(true);
                priority.set(config, Integer.valueOf(49577));
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
            // updateNetwork returns the network id, or -1 when the framework rejects the change;
            // the value is only logged.
            int netId = this.wifiManager.updateNetwork(config);
            VLog.i(TAG, "[updateConfigOwner] updateConfigOwner:" + config.SSID + " netid=" + netId);
        }
    }

    /**
     * Returns the first saved configuration whose unquoted SSID equals ssid exactly, case
     * included, or null when nothing matches or the saved list is null or empty.
     */
    private WifiConfiguration findExistingConfig(String ssid)
    {
        List<WifiConfiguration> configuredList=this.wifiManager.getConfiguredNetworks();
        if(configuredList == null || configuredList.isEmpty()){
            VLog.v(TAG,"isExsitsConfig 111 return null.");
            return null;
        }
        for(WifiConfiguration w:configuredList){
            if(unquote(w.SSID).equals(ssid)){
                VLog.v(TAG,"isExsitsConfig return existingConfig = "+w);
                return w;
            }
        }
        VLog.v(TAG,"isExsitsConfig 222 return null.");
        return null;
    }
    
    /**
     * Removes the first saved configuration with a matching SSID and returns null on success; only
     * when removeNetwork refuses is that configuration returned, and connectToWifi then uses its
     * id as a fallback. Later entries with the same SSID are not touched.
     */
    private WifiConfiguration removeConfigIfExist(String ssid) {
        List<WifiConfiguration> configuredList=this.wifiManager.getConfiguredNetworks();
        if(configuredList == null || configuredList.isEmpty()){
            VLog.v(TAG,"[removeConfigIfExist] 111 return null.");
            return null;
        }
        for(WifiConfiguration w:configuredList){
            if(!unquote(w.SSID).equals(ssid)){
                continue;
            }
            if(!this.wifiManager.removeNetwork(w.networkId)){
                VLog.i(TAG,"[removeConfigIfExist] remove failed: "+w);
                return w;
            }else{
                break;
            }
        }
        return null;
    }
    
    /**
     * Drops one character from each end when the string starts with a double quote and is longer
     * than two, so a quoted SSID such as "Cam" becomes Cam. A two-character value of two quotes is
     * returned unchanged, and anything StringUtils.isEmpty accepts becomes the empty string.
     */
    public static String unquote(String s) {
        if (StringUtils.isEmpty(s)) {
            return "";
        }
        if (s.startsWith("\"") && s.length() > 2) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Finds the first saved configuration with this SSID whose status is DISABLED and reads its
     * hidden disableReason int by reflection. The result is 0 when ssid is empty, the saved list
     * is null or empty, nothing disabled matches, or the reflective read fails.
     */
    public int getDisableReason(String ssid) {
        if (StringUtils.isEmpty(ssid)) {
            return 0;
        }
        int reason = 0;
        List<WifiConfiguration> configuredList = this.wifiManager.getConfiguredNetworks();
        if (configuredList != null && !configuredList.isEmpty()) {
            for (WifiConfiguration et : configuredList) {
                if (et != null && unquote(et.SSID).equals(ssid) && et.status == WifiConfiguration.Status.DISABLED) {
                    Class localClass = null;
                    try {
                        // Class.forName on WifiConfiguration's own name resolves the same class
                        // object as WifiConfiguration.class.
                        localClass = Class.forName(WifiConfiguration.class.getName());
                        Field reasonField = localClass.getDeclaredField("disableReason");
                        reasonField.setAccessible(true);
                        reason = reasonField.getInt(et);
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                    break;
                }
            }
            VLog.i(TAG, "WI-FI Connect failed detail code: " + reason);
            return reason;
        }
        return 0;
    }

    /**
     * Builds a new configuration for ssid but does not add or save it. wepMode 1 gives an open
     * network, 2 a shared-key WEP setup and 3 a WPA/WPA2 pre-shared key; any other value leaves
     * every security bit set empty. isTryAgain flips the SSID quoting choice, which lets
     * connectToWifi retry with the other form.
     */
    public WifiConfiguration createConfig(String ssid, String password, int wepMode, boolean isTryAgain) {
        WifiConfiguration tempConfig;
        VLog.v(TAG, "createConfig isTryAgain = " + isTryAgain);
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // The unquoted form is the default from Lollipop on, unless the manufacturer string
        // contains meizu. For example, on API 26 with another maker and isTryAgain false,
        // unquotedSsid starts as true.
        boolean unquotedSsid = VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Build.MANUFACTURER.toLowerCase().contains("meizu");
        if (isTryAgain) {
            unquotedSsid = !unquotedSsid;
        }
        if (unquotedSsid) {
            config.SSID = StringUtils.removeDoubleQue(ssid);
        } else {
            config.SSID = "\"" + ssid + "\"";
        }
        boolean isAndroid8Later = VERSION.SDK_INT >= Build.VERSION_CODES.O;
        // From Android O, an SSID with no quote at either end is wrapped again, so the unquoted
        // choice made above is overridden on those releases.
        if (isAndroid8Later) {
            if (!(config.SSID.startsWith("\"") || config.SSID.endsWith("\""))) {
                config.SSID = "\"" + ssid + "\"";
            }
            VLog.v(TAG, "createConfig android 8.0 or newer, config.SSID = " + config.SSID);
        }
        // A saved network with this SSID is removed first only while autoWifiCtrl is set; the
        // removal result is not checked.
        tempConfig = findExistingConfig(ssid);
        if (tempConfig != null) {
            if (AppServices.getInstance().configManager.config.autoWifiCtrl) {
                this.wifiManager.removeNetwork(tempConfig.networkId);
                VLog.v(TAG, "createConfig wifiMgr.removeNetwork(tempConfig.networkId) tempConfig.networkId = " + tempConfig.networkId);
            }
        }
        List<WifiConfiguration> configuredList = this.wifiManager.getConfiguredNetworks();
        if (!(configuredList == null || configuredList.isEmpty())) {
            for (WifiConfiguration w : configuredList) {
            }
        }
        if (wepMode == 1) {
            // Open network: no WEP key and key management NONE.
            config.wepKeys[0] = null;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        if (wepMode == 2) {
            // Mode 2 marks the SSID hidden, stores the password in quotes as the first WEP key and
            // allows shared-key authentication with the four listed group ciphers.
            config.hiddenSSID = true;
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        if (wepMode == 3) {
            VLog.v(TAG, "--------SSID:" + ssid + ", config.ssid : " + config.SSID);
            // A quoted preSharedKey is the form WifiManager reads as an ASCII passphrase rather
            // than a hex key. TKIP and CCMP are allowed as both group and pairwise ciphers over
            // WPA and RSN.
            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.status = WifiConfiguration.Status.ENABLED;
            // The same fixed priority that updateConfigOwner writes and removeDeviceWifis tests
            // for.
            config.priority = 49577;
        }
        return config;
    }

    /**
     * Turns Wi-Fi on, waits for it, scans, and returns only recognised device SSIDs. The call
     * blocks for at least one second, and at most about ten seconds of enable wait plus roughly 24
     * seconds of polling.
     */
    public List<WifiItem> scanWifiList(int scanTime) {
        long startTick = System.currentTimeMillis();
        enableWifi();
        int waitedMs=0;
        // Polls every 300 ms and exits once waitedMs passes AUTO_CONNECT_WAIT, which happens after
        // 34 sleeps (10200 ms). Interrupts are swallowed, so the wait carries on.
        while (!this.wifiManager.isWifiEnabled()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            waitedMs=waitedMs+300;
            if (waitedMs > AUTO_CONNECT_WAIT) {
                break;
            }
        }
        List<WifiItem> ret = new ArrayList();
        // If the radio is still off, scanResults is reset to an empty list and an empty result is
        // returned without scanning.
        if (!this.wifiManager.isWifiEnabled()) {
            this.scanResults = ret;
            return ret;
        }
        startScan();
        List list = null;
        int curTime = 0;
        // curTime counts seconds here. Passes run at 0, 3, ... 21, eight in all, each with a 3 s
        // sleep. A non-empty parsed list ends the loop early; a raw list that parses to nothing
        // triggers another scan.
        while (curTime < 22) {
            try {
                list = this.wifiManager.getScanResults();
            } catch (Exception e2) {
                VLog.e(TAG, e2);
            }
            if (list != null && list.size() > 0) {
                ret = getScanResultList();
                if (!ret.isEmpty()) {
                    break;
                }
                // One direct startScan request is tried, and only if it is refused does the
                // retrying startScan helper run.
                if (!this.wifiManager.startScan()) {
                    startScan();
                }
            }
            try {
                Thread.sleep(3000);
                curTime += 3;
                VLog.v(TAG, "Scanning network not found wifi, wait one second. time: " + curTime);
            } catch (Exception e) {
                break;
            }
        }
        long curTick = System.currentTimeMillis() - startTick;
        // Pads the whole call to at least one second; for example, a run of 400 ms sleeps another
        // 600 ms.
        if (curTick < 1000) {
            try {
                Thread.sleep(1000 - curTick);
            } catch (InterruptedException e3) {
            }
        }
        List<WifiItem> result = new ArrayList();
        // Keeps only items for which stripModelPrefix returns non-null; an empty ret gives an
        // empty result.
        for (WifiItem item : ret) {
            if (DeviceSupport.stripModelPrefix(item.ssid, null) != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Calls setWifiEnabled only when the radio reports on; the request is asynchronous and its
     * result is not checked.
     */
    public void disableWifi() {
        if (this.wifiManager.isWifiEnabled()) {
            VLog.v(TAG, "[wifi]setWifiEnabled - false");
            this.wifiManager.setWifiEnabled(false);
        }
    }
    
    /**
     * Checks isCameraWifiOk about once a second until it passes or time milliseconds elapse, then
     * makes one final check after the deadline. For example, time 5000 gives about five checks in
     * the loop plus the last one. An empty ssid returns false at once; exceptions are logged and
     * give false.
     */
    public boolean waitForWifi(String ssid, long time,String ip) {
        if (StringUtils.isEmpty(ssid)) {
            return false;
        }
        // On the main thread ip is replaced by null, so pingDeviceByQueryInfo receives null
        // instead of the given address.
        if (SystemUtils.isInMainThread()) {
            ip = null;
        }
        try {
            long begin = System.currentTimeMillis();
            while (System.currentTimeMillis() - begin < time) {
                if (isCameraWifiOk(ssid,ip)) {
                    return true;
                }
                TimeUtils.sleep(1000);
            }
            return isCameraWifiOk(ssid,ip);
        } catch (Exception e) {
            VLog.e(TAG, e);
            return false;
        }
    }
    
    /**
     * Requires the unquoted current SSID to equal ssid, and then either a connected TYPE_WIFI
     * network or a successful pingDeviceByQueryInfo(ip). A null WifiInfo, SSID or BSSID returns
     * false.
     */
    public boolean isCameraWifiOk(String ssid,String ip) {
        WifiInfo info = this.wifiManager.getConnectionInfo();
        if (info == null) {
            return false;
        }
        String cur = info.getSSID();
        String bssid = info.getBSSID();
        if (cur == null || bssid == null || !unquote(cur).equals(ssid)) {
            VLog.v(TAG, "isCameraWifiOk false:" + cur + " " + unquote(cur));
            return false;
        } else if (unquote(bssid).equals("00:00:00:00:00:00") && this.networkManager.pingDeviceByQueryInfo(ip)) {
            VLog.v(TAG, "isCameraWifiOk true:" + cur + " " + unquote(cur));
            return true;
        } else {
            if (this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || this.networkManager.pingDeviceByQueryInfo(ip)) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * With autoWifiCtrl off, nothing is changed and true is returned. Otherwise an existing
     * connection to ssid returns early. If not, device networks and any saved copy of ssid are
     * removed, a new config is added, and adding is retried with the opposite quoting on a
     * negative id. As a last resort, the old config whose removal failed is reused. The result is
     * enableNetwork's, which reports only that the request was accepted, so callers can poll
     * waitForWifi for the actual link.
     */
    public boolean connectToWifi(String ssid, String password, int wepMode) {
        VLog.i(TAG, "[connectToWifi] start - " + ssid);
        if (AppServices.getInstance().configManager.config.autoWifiCtrl) {
            WifiConfiguration config;
            int netId;
            WifiConfiguration oldConfig = null;
            boolean isEnable = false;
            if (isConnectedToSsid(ssid)) {
                return true;
            }
            // removeDeviceWifis runs first and may already delete the saved entry for ssid;
            // removeConfigIfExist then finds nothing and oldConfig stays null.
            removeDeviceWifis();
            oldConfig = removeConfigIfExist(ssid);
            config = createConfig(ssid, password, wepMode, false);
            netId = this.wifiManager.addNetwork(config);
            VLog.i(TAG, "[connectToWifi] addNetwork 1 netId = " + netId);
            if (netId < 0) {
                config = createConfig(ssid, password, wepMode, true);
                netId = this.wifiManager.addNetwork(config);
                VLog.i(TAG, "[connectToWifi] addNetwork 2 netId = " + netId);
            }
            // Only -1 triggers the fallback. oldConfig is non-null only when removeNetwork refused
            // it, so its entry was left in place.
            if (netId == -1 && oldConfig != null) {
                updateConfigOwner(oldConfig);
                netId = oldConfig.networkId;
                VLog.i(TAG, "[connectToWifi] addNetwork 3 netId = " + netId);
            }
            // A saveConfiguration failure is only logged, and the flow continues.
            if (!this.wifiManager.saveConfiguration()) {
            	VLog.i(TAG, "[connectToWifi] saveConfiguration failed.");
            }
            WifiInfo conInfo = this.wifiManager.getConnectionInfo();
            VLog.v(TAG, "[connectToWifi] wifiMgr.getConnectionInfo = " + conInfo);
            // A network id of -1 means nothing is associated. When another network is current, it
            // is disabled, and if disabling fails, disconnect is called instead.
            if (conInfo != null && conInfo.getNetworkId() != -1 && conInfo.getNetworkId() != netId) {
            	boolean result = this.wifiManager.disableNetwork(conInfo.getNetworkId());
                VLog.i(TAG, "[connectToWifi] disableNetwork 1,  getNetworkId = " + conInfo.getNetworkId() + " result = " + result);
                if (!result) {
                    VLog.i(TAG, "[connectToWifi] disconnect 2 result = " + this.wifiManager.disconnect());
                }
            }
            // enableNetwork with disableOthers true also disables every other saved network while
            // it connects to netId.
            isEnable = this.wifiManager.enableNetwork(netId, true);
            VLog.i(TAG, "[connectToWifi] - " + config.SSID + "  netID: " + netId + ",isEnable:" + isEnable);
            return isEnable;
        }
        VLog.i(TAG, "[connectToWifi] un autoWifiCtrl");
        return true;
    }
    
    /**
     * Passes when the current BSSID equals bssid and Wi-Fi is connected or the ping succeeds. A
     * BSSID mismatch still passes in two cases: an all-zero BSSID with a successful ping, or the
     * isOldBssidRemain case, which then goes through the same connected-or-ping test.
     */
    public boolean checkCameraWifiMatch(String bssid,String ssid,String ip) {
        WifiInfo info = this.wifiManager.getConnectionInfo();
        if (info == null) {
        	VLog.v(TAG, "@@@camera wifi not match.");
            return false;
        }
        String cur = info.getSSID();
        String curBssid = info.getBSSID();
        if (cur == null || curBssid == null) {
        	VLog.v(TAG, ssid + " @@@camera wifi not match. bssid:-" + curBssid + " ssid:-" + cur);
            return false;
        }
        if (SystemUtils.isInMainThread()) {
            ip = null;
        }
        boolean isOldBssidRemain = false;
        // bssid is compared with the unquoted current BSSID, so the argument must be given without
        // quotes.
        if (!unquote(curBssid).equals(bssid)) {
            //设备更换wifi，BSSID未改变，则设备尚未更换成功
            if (unquote(cur).equals(ssid) && !cur.equals(savedInfo.bssid)
                    && (unquote(curBssid).equals(unquote(savedInfo.apName)) || curBssid.equals(savedInfo.ssid))) {
                // Set only when the unquoted SSID equals ssid, the raw SSID differs from
                // savedInfo.bssid, and the current BSSID equals savedInfo.apName unquoted or
                // savedInfo.ssid as it stands.
                isOldBssidRemain = true;
            }
            if (!isOldBssidRemain) {
                // Without the old-BSSID case, only an all-zero BSSID with a successful ping is
                // accepted; any other mismatch returns false.
                if (unquote(curBssid).equals("00:00:00:00:00:00") && this.networkManager.pingDeviceByQueryInfo(ip)) {
                	VLog.v(TAG, ssid + " @@@camera wifi not match. bssid-:" + curBssid + " isOldBssidRemain:" + isOldBssidRemain + " and isConnected:" + true);
                    return true;
                }
                VLog.v(TAG, ssid + " @@@camera wifi not match. bssid-:" + curBssid + " ssid:" + cur);
                return false;
            }
        }
        // Reached on a BSSID match or with isOldBssidRemain set; on the main thread ip is null
        // here.
        boolean isConnected = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || this.networkManager.pingDeviceByQueryInfo(ip);
        VLog.v(TAG, ssid + " @@@camera wifi match. isConnected:" + isConnected + " isOldBssidRemain:" + isOldBssidRemain);
        return isConnected;
    }
    
    /**
     * Copies the saved networks into a new list, which is empty when getConfiguredNetworks returns
     * null. Unlike getConfiguredList, it does not catch exceptions from that call.
     */
    public List<WifiConfiguration> getSavedConfigs() {
        List<WifiConfiguration> list = new ArrayList();
        List<WifiConfiguration> l = this.wifiManager.getConfiguredNetworks();
        if (l != null) {
            for (WifiConfiguration config : l) {
                list.add(config);
            }
        }
        return list;
    }
    
    /**
     * While Wi-Fi is on, triggers a scan and polls every 3 s; the parsed list lands in scanResults
     * through getScanResultList, and nothing is returned. curTime grows by 3000 per pass, so
     * scanTime is read as milliseconds: 9000 allows passes at 0, 3000 and 6000.
     */
    public void scanWifi(int scanTime) {
        if (!isWifiOn()) {
            return;
        }
        List<ScanResult> list = null;
        List<WifiItem> result = new ArrayList();
        startScan();
        int curTime = 0;
        while (curTime < scanTime) {
            try {
                list = this.wifiManager.getScanResults();
            } catch (Exception e2) {
                VLog.e(TAG, e2);
            }
            if (list != null && list.size() > 0) {
                result = getScanResultList();
                if (!result.isEmpty()) {
                    break;
                }
                if (!this.wifiManager.startScan()) {
                    startScan();
                }
            }
            try {
                Thread.sleep(3000);
                curTime += 3000;
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * Compares only the SSID from WifiInfo and does not consult ConnectivityManager, unlike
     * isConnectedToSsid.
     */
    public boolean isConnectedTo(String ssid) {
        WifiInfo info = this.wifiManager.getConnectionInfo();
        if (info != null) {
            String current = info.getSSID();
            if (current != null && unquote(current).equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One access point from a scan, identified by BSSID. ssidHistory stays null until a second
     * scan entry with the same BSSID appears; from then on it holds the first SSID followed by
     * each later one, and ssid holds the latest.
     */
    public static class WifiItem implements Comparable<WifiItem> {
        public ArrayList<String> ssidHistory;
        public String ssid = "";
        public String bssid = "";
        public String defaultName = AppConfig.DEFAULT_NAME;

        /**
         * Orders items by SSID with the model prefix stripped, ignoring case, and falls back to
         * the raw SSID when stripModelPrefix returns null. The result is clamped to -1, 0 or 1,
         * and a null other item counts as smaller.
         */
        @Override
        public int compareTo(WifiItem another) {
            if (another == null) {
                return 1;
            }
            int result;
            String thisName = DeviceSupport.stripModelPrefix(this.ssid, null);
            String otherName = DeviceSupport.stripModelPrefix(another.ssid, null);
            if (thisName == null) {
                thisName = this.ssid;
            }
            if (otherName == null) {
                otherName = another.ssid;
            }
            if (thisName.compareToIgnoreCase(otherName) > 0) {
                result = 1;
            } else {
                result = thisName.compareToIgnoreCase(otherName);
            }
            if (result < 0) {
                result = -1;
            }
            return result;
        }

        @Override
        public String toString() {
            return "VWifi{SSID='" + this.ssid + '\'' + ", BSSID='" + this.bssid + '\'' + '}';
        }
    }

    /**
     * Rebuilds scanResults from the current getScanResults list and returns only entries whose
     * SSID stripModelPrefix accepts. Results with a null SSID or BSSID are skipped. Duplicate
     * BSSIDs are found by a linear search over the items built so far. If an exception occurs, the
     * partial list is still stored.
     */
    public List<WifiItem> getScanResultList() {
        List<WifiItem> result= new ArrayList();
        try {
            List list=this.wifiManager.getScanResults();
            if(list!=null){
                for(Object s:list){
                    ScanResult scanResult = (ScanResult) s;
                    if(scanResult.BSSID!=null && scanResult.SSID!=null){
                        boolean contain=false;
                        for(WifiItem item : result){
                            // For example, two results with the same BSSID and SSIDs A then B
                            // become one item with ssid B and ssidHistory [A, B].
                            if(!item.bssid.equals(scanResult.BSSID)){
                                continue;
                            }
                            contain=true;
                            if(item.ssidHistory==null){
                                item.ssidHistory=new ArrayList<>();
                                item.ssidHistory.add(item.ssid);
                            }
                            item.ssidHistory.add(scanResult.SSID);
                            item.ssid=scanResult.SSID;//刷新ssid
                            break;
                        }
                        if(!contain){
                            WifiItem wifiItem=new WifiItem();
                            wifiItem.ssid=scanResult.SSID;
                            wifiItem.bssid=scanResult.BSSID;
                            result.add(wifiItem);
                        }
                    }
                }
            }else{
                VLog.e(TAG,"null == scanList");
            }
        } catch (Exception e2) {
            VLog.e(TAG, e2);
        }
        // scanResults keeps every merged item, including those the filter below drops.
        this.scanResults=result;

        List<WifiItem> result2=new ArrayList();
        for(WifiItem w:this.scanResults){
            if(DeviceSupport.stripModelPrefix(w.ssid, null) != null){
                result2.add(w);
            }
        }
        return result2;
    }

    /**
     * The TYPE_WIFI network must report connected before the unquoted SSID is compared, so an
     * association still in progress returns false.
     */
    public boolean isConnectedToSsid(String ssid) {
        if (ssid == null) {
            return false;
        }
        boolean result = false;
        if (hasWifiConnection()) {
            WifiInfo info = this.wifiManager.getConnectionInfo();
            if (info != null && ssid.equals(unquote(info.getSSID()))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null if Wi-Fi is off, there is no connection info, or the SSID or BSSID is empty.
     * Otherwise it returns a new WifiItem with both values unquoted and no ssidHistory.
     */
    public WifiItem getCurrentWifi() {
        if (!this.wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo info = this.wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        String curSsid = info.getSSID();
        String curBssid = info.getBSSID();
        if (StringUtils.isEmpty(curBssid) || StringUtils.isEmpty(curSsid)) {
            return null;
        }
        WifiItem item = new WifiItem();
        item.ssid = unquote(curSsid);
        item.bssid = unquote(curBssid);
        return item;
    }

    /**
     * Returns the handler's own list, not a copy; it is replaced on each getScanResultList call,
     * and also when scanWifiList finds the radio off.
     */
    public List<WifiItem> getScanResults() {
        return this.scanResults;
    }

    /**
     * Reads fresh results through getScanResultList, which also replaces scanResults, and matches
     * ssid exactly against the filtered items. An SSID that stripModelPrefix rejects is therefore
     * never found, and ssid must be given without quotes.
     */
    public boolean hasScannedSsid(String ssid) {
        List<WifiItem> result = getScanResultList();
        if (ssid == null || result == null) {
            return false;
        }
        for (WifiItem item : result) {
            if (ssid.equals(item.ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns a separate list, empty on null or on any exception, so removeDeviceWifis can
     * remove networks while iterating over it.
     */
    public List<WifiConfiguration> getConfiguredList() {
        try {
            List<WifiConfiguration> list = this.wifiManager.getConfiguredNetworks();
            if (list == null) {
                return new ArrayList();
            }
            return new ArrayList(list);
        } catch (Exception e) {
            return new ArrayList();
        }
    }

    /**
     * True only when ConnectivityManager has a TYPE_WIFI entry and it reports connected;
     * isWifiConnected computes the same result.
     */
    public boolean hasWifiConnection() {
        NetworkInfo network = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network != null) {
            return network.isConnected();
        }
        return false;
    }

    /**
     * If already associated with ssid under a valid id, that network is enabled again with
     * disableOthers true. Otherwise the first saved network with this SSID is enabled. Nothing
     * happens for a null ssid or when no saved entry matches.
     */
    public void enableSavedNetwork(String ssid) {
        if (ssid != null) {
            WifiInfo info = this.wifiManager.getConnectionInfo();
            if (info == null || info.getSSID() == null || !ssid.equals(unquote(info.getSSID())) || info.getNetworkId() <= -1) {
                List<WifiConfiguration> l = this.wifiManager.getConfiguredNetworks();
                if (l != null && !l.isEmpty()) {
                    for (WifiConfiguration w : l) {
                        if (ssid.equals(unquote(w.SSID))) {
                            this.wifiManager.enableNetwork(w.networkId, true);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            this.wifiManager.enableNetwork(info.getNetworkId(), true);
        }
    }

    /**
     * Reports a connected Wi-Fi link only when networkManager says it is not the device's own
     * network; a missing TYPE_WIFI entry also gives false.
     */
    public boolean isWifiLinkUp() {
        NetworkInfo net = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (net == null || this.networkManager.isConnectedToDeviceWifi()) {
            return false;
        }
        return net.isConnected();
    }

    /**
     * Returns false when no WifiManager was supplied to the constructor.
     */
    public boolean isWifiOn() {
        if (this.wifiManager == null) {
            return false;
        }
        return this.wifiManager.isWifiEnabled();
    }

    public boolean isWifiConnected() {
        NetworkInfo di = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (di != null) {
            return di.isConnected();
        }
        return false;
    }

    /**
     * Only requests that the radio turn on and does not wait for it, which is why scanWifiList
     * polls isWifiEnabled afterwards.
     */
    public void enableWifi() {
        if (!this.wifiManager.isWifiEnabled()) {
            VLog.v(TAG, "[wifi]setWifiEnabled - true");
            this.wifiManager.setWifiEnabled(true);
        }
    }
    
    /**
     * Enables every saved network that has a non-null preSharedKey and an id above -1.
     * disableOthers is false, so enabling one does not disable the others.
     */
    public void reconnectSavedNetworks() {
        List<WifiConfiguration> savedList = this.wifiManager.getConfiguredNetworks();
        if (savedList != null) {
            for (WifiConfiguration w : savedList) {
                if (w.preSharedKey != null && w.networkId > -1) {
                    this.wifiManager.enableNetwork(w.networkId, false);
                    VLog.i(TAG, "random connect wifi, try to connect: " + w.SSID);
                }
            }
        }
    }
    
    /**
     * Drops the current network if its BSSID is a known device BSSID, then walks the saved
     * networks. An entry is removed if it has the fixed priority and an SSID in the prefix list;
     * otherwise if its hidden creatorName or lastUpdateName equals this app's package name;
     * otherwise if its SSID matches a Device in phoneManager.entries. saveConfiguration then
     * persists the removals.
     */
    public void removeDeviceWifis() {
        LogcatUtils.printStack(TAG, "removeDeviceWifis");
        networkManager.notifyNetworkSwitch(1, Boolean.valueOf(true));
        WifiInfo wi = this.wifiManager.getConnectionInfo();
        if (wi != null && DeviceRecord.isDeviceBssid(unquote(wi.getBSSID()))) {
            this.wifiManager.removeNetwork(wi.getNetworkId());
        }
        String packageName = AppServices.getInstance().context.getPackageName();
        // getConfiguredList returns a copy, so removeNetwork does not change the list being
        // walked.
        Iterator configIterator = getConfiguredList().iterator();
        while (configIterator.hasNext()) {
            WifiConfiguration savedNetwork = (WifiConfiguration) configIterator.next();
            if (savedNetwork.priority != 49577 || !DeviceSupport.matchesPrefixList(unquote(savedNetwork.SSID))) {
                Object creatorName = null;
                Object lastUpdateName = null;
                try {
                    // If the first lookup throws, both names stay null; if the second throws, only
                    // creatorName is set. With no name matching, the Device list decides.
                    Field creatorNameField = savedNetwork.getClass().getDeclaredField("creatorName");
                    creatorNameField.setAccessible(true);
                    creatorName = creatorNameField.get(savedNetwork);
                    Field lastUpdateNameField = savedNetwork.getClass().getDeclaredField("lastUpdateName");
                    lastUpdateNameField.setAccessible(true);
                    lastUpdateName = lastUpdateNameField.get(savedNetwork);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                if (packageName.equals(creatorName) || packageName.equals(lastUpdateName)) {
                    this.wifiManager.removeNetwork(savedNetwork.networkId);
                } else if (!(AppServices.getInstance().phoneManager.entries == null
                        || AppServices.getInstance().phoneManager.entries.isEmpty())) {
                    Iterator i = AppServices.getInstance().phoneManager.entries.iterator();
                    while (i.hasNext()) {
                        Device des = (Device) i.next();
                        // Devices with an empty ssid are skipped, and the first match removes the
                        // network and ends the inner search.
                        if (!StringUtils.isEmpty(des.ssid) && des.ssid.equals(unquote(savedNetwork.SSID))) {
                            this.wifiManager.removeNetwork(savedNetwork.networkId);
                            break;
                        }
                    }
                }
            } else {
                this.wifiManager.removeNetwork(savedNetwork.networkId);
            }
        }
        this.wifiManager.saveConfiguration();
    }

    /**
     * Calls wifiManager.startScan up to four times and sleeps 500 ms after each of the first three
     * refusals, stopping at the first accepted request. Exceptions are logged, and the method does
     * not wait for results.
     */
    public void startScan() {
        int i = 0;
        VLog.v(TAG, "startScan : " + i);
        try {
            while (!wifiManager.startScan() && i < 3) {
                i++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                   
                }
                VLog.v(TAG, "startScan : " + i);
            }
        } catch (Exception e) {
            VLog.e(TAG, e.toString());
        }

    }

}
