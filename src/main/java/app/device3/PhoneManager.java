/*
 * Tracks the phone side of the app: device entries, the current network pair, the phone's model
 * and identifier, and its hard-decode level. Most state is built in onRelease, so containsPair and
 * setCurrentPair need it to have run, as do entry lookups unless setEntries supplied a list. The
 * hard-decode level and its uploaded flag are static and shared by all instances. queryAbility
 * first tries the copy cached in Prefs, else asks the server, and uploadAbility reports the level
 * back, with saveAbility persisting both. When statistics are on, an HTTP listener times each
 * request from creation to response code.
 */
package app.device3;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.bririrex.app.sdk.utils.Statistical;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.FileFilter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.apn.WifiHandler;
import app.config4.VConfig;
import app.core.AppConfig;
import app.device.Device;
import app.device4.PhoneBrand;
import app.http.HttpRequest;
import app.http.listener.RequestListener2;
import app.player.PlayerConfig;
import prefs.Prefs;
import app.serverapi.ApiUrls;
import app.serverapi.ServerApiConfig;
import app.service.BaseService;
import app.status.PowerStateHelper;
import app.status.SceneStatusManager;
import app.status.StorageManager;
import app.status.WifiNetworkManager;
import config.Constants;

public class PhoneManager extends BaseService {
    public static int counter;
    public static int defaultAbilityLevel = 1;
    public static boolean enabledFlag;
    /**
     * Stays -1 until restoreAbility or a matching answer in queryAbility sets it; saveAbility
     * writes it to Prefs.
     */
    public static int hardDecodeLevel = -1;
    public static int hardDecodeSupport = 2;
    /**
     * Kept in Prefs next to the level by saveAbility and reloaded by restoreAbility.
     */
    private static boolean abilityUploaded = false;
    public WifiHandler.WifiItem currentPair;
    public Device currentEntry;
    public List<Device> entries;
    /**
     * Records for requests not yet answered, keyed by the index the HTTP listener passes; every
     * read and write locks on the array itself.
     */
    private final SparseArray<Statistical.CollectInfo> pendingInfos = new SparseArray<>();
    private String deviceId;
    /**
     * Creation time in milliseconds followed by a random number from 0 to 99999; getDeviceId falls
     * back to it when no usable system identifier is found.
     */
    private String fallbackId = System.currentTimeMillis() + String.valueOf(new Random().nextInt(100000));
    /**
     * Set in onRelease to manufacturer and model joined by a space; phoneSystem holds brand and
     * release the same way. Together they key the cached and server ability records.
     */
    private String phoneModel;
    private String phoneSystem;
    public SceneStatusManager sysInfoManager;
    private TelephonyManager telephonyManager;
    public WifiNetworkManager statManager;
    public StorageManager storageManager;
    public PowerStateHelper powerStateHelper;
    public VConfig configStore;

    public PhoneManager(Context context) {
        super(context);
        // Storage is created here rather than in onRelease, so onRelease only has to call init on
        // it.
        this.storageManager = new StorageManager(this, this.context);
        this.storageManager.updateStoragePaths();
    }

    /**
     * Counts entries under /sys/devices/system/cpu named cpu followed by exactly one digit. If the
     * folder can't be listed, listFiles gives null, and the resulting exception makes the method
     * return 1.
     */
    public static int getCpuCount() {
        FileFilter cpuFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        };
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(cpuFilter);
            return files.length;
        } catch (Exception ex) {
            VLog.d("PhoneMgr", "CPU Count: Failed.");
            return 1;
        }
    }

    // Collects timing statistics for requests to the server and to the device.
    private void initStatistics() {
        List<String> httpUrls = new ArrayList<>();
        httpUrls.add(ServerApiConfig.apiHttpPre);
        httpUrls.add(ServerApiConfig.apiHttpsPre);
        httpUrls.add("http://" + Constants.CAMERA_IP);
        httpUrls.add("https://" + Constants.CAMERA_IP);

        // onRequestCreate and onResponseCode share one index per request: the first stores a
        // record with the start time, the second removes it and fills in the elapsed time and
        // result. Example: a request started at 1000 ms that gets a 404 at 1250 ms gives
        // requestTime 250, requestCode 404, isSuccess 0.
        HttpRequest.addListener(new RequestListener2(httpUrls) {

            @Override
            public void onResponseBody(int index, String url, String method, String bodyResult) {
            }

            // Any URL containing the camera IP counts as local; all others, including the server
            // API, count as remote.
            private boolean isLocalHost(String url) {
                return url.contains(Constants.CAMERA_IP);
            }

            private boolean isRemoteHost(String url) {
                return !isLocalHost(url);
            }

            @Override
            public void onResponseCode(int index, String url, String method, int code, HttpURLConnection httpURLConnection) {
                if (url == null) return;
                VLog.v("PhoneMgr", "index=" + index + " onResponseCode = " + url + " method=" + method + " code=" + code);
                Statistical.CollectInfo collectInfo = null;
                synchronized (pendingInfos) {
                    collectInfo = pendingInfos.get(index);
                }
                // A response with no stored record, such as one whose creation had a null URL, is
                // skipped; removing the record means a second response for the same index is not
                // collected again.
                if (collectInfo != null) {
                    synchronized (pendingInfos) {
                        pendingInfos.remove(index);
                    }
                    collectInfo.requestTime = System.currentTimeMillis() - collectInfo.requestStart;
                    collectInfo.requestCode = code;
                    collectInfo.isSuccess = (code == 200 ? 1 : 0);
                    Statistical.collect(collectInfo);
                }
            }

            @Override
            public void onRequestCreate(int index, String url, String method) {
                if (url == null) return;
                VLog.v("PhoneMgr", "index=" + index + " onRequestCreate = " + url + " method=" + method);
                Statistical.CollectInfo collectInfo = new Statistical.CollectInfo();
                // isNetMatch records whether the needed network is up when the request starts:
                // internet for remote URLs, the device's Wi-Fi for camera URLs. It relies on
                // statManager, which onRelease creates before registering this listener.
                if (isRemoteHost(url) ? statManager.isInternetConnected() : statManager.isConnectedToDeviceWifi()) {
                    collectInfo.isNetMatch = 1;
                } else {
                    collectInfo.isNetMatch = 0;
                }
                // collectType 0 marks server requests and 1 marks camera requests.
                if (isRemoteHost(url)) {
                    collectInfo.collectType = 0;
                } else {
                    collectInfo.collectType = 1;
                }
                collectInfo.requestUrl = url;
                collectInfo.requestStart = System.currentTimeMillis();
                synchronized (pendingInfos) {
                    pendingInfos.put(index, collectInfo);
                }
            }
        });
    }

    /**
     * Returns true only when the cached phone model and system match this phone, and then copies
     * the cached level into hardDecodeLevel. The uploaded flag is loaded even on a mismatch. Empty
     * or unparsable data returns false and leaves the level unchanged.
     */
    private boolean restoreAbility() {
        String abilityInfo = (String) Prefs.get("app_hard_decode_support_tagstring", "");
        if (StringUtils.isEmpty(abilityInfo)) {
            return false;
        }
        try {
            JSONObject jobject = new JSONObject(abilityInfo);
            String sysModel = jobject.optString("phoneModel");
            String sysVersion = jobject.optString("phoneSystem");
            int ability = jobject.optInt("decode");
            abilityUploaded = jobject.optInt("upload") == 1;
            if (sysModel.equals(this.phoneModel) && sysVersion.equals(this.phoneSystem)) {
                hardDecodeLevel = ability;
                return true;
            }
            return false;
        } catch (Exception e) {
            VLog.v("PhoneMgr", "get harDecode fail");
            return false;
        }
    }

    /**
     * Overwrites the cache with model, system, level and the uploaded flag as 0 or 1; a JSON error
     * is dropped, leaving the old cache in place.
     */
    private void saveAbility() {
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("phoneModel", this.phoneModel);
            jobject.put("phoneSystem", this.phoneSystem);
            jobject.put("decode", hardDecodeLevel);
            jobject.put("upload", abilityUploaded ? 1 : 0);
            Prefs.put("app_hard_decode_support_tagstring", jobject.toString());
            VLog.v("PhoneMgr", "savePhoneAbility:" + this.phoneModel + "|" + this.phoneSystem + "|" + hardDecodeLevel + "|" + abilityUploaded);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first entry whose non-empty bssid equals the argument, or null if none does.
     */
    public Device findByTag(String bssid) {
        for (Device sd : this.entries) {
            if (!StringUtils.isEmpty(sd.bssid) && sd.bssid.equals(bssid)) {
                return sd;
            }
        }
        return null;
    }

    @Override
    public void createSample() {
        // The two custom product types run a reconnect check; every other type resets the network
        // state.
        if (AppConfig.productType == AppConfig.ProductType.Custom_DOD || AppConfig.productType == AppConfig.ProductType.Custom_NE) {
            statManager.reconnectCheck();
        } else {
            statManager.resetNetworkState();
        }
    }

    public void setEntriesDefault(List<Device> sdList) {
        setEntries(sdList, false);
    }

    /**
     * With isSubtle the list is copied, so later changes to the caller's list don't reach entries;
     * otherwise both share one list. A null list keeps the current entries.
     */
    public void setEntries(List<Device> sdList, boolean isSubtle) {
        if (sdList != null) {
            if (isSubtle) {
                ArrayList<Device> sds = new ArrayList<>();
                sds.addAll(sdList);
                this.entries = sds;
                return;
            }
            this.entries = sdList;
        }
    }

    public void setConfigStore(VConfig configStore) {
        // A null store is ignored, keeping the one created in onRelease or set earlier.
        if (configStore != null) {
            this.configStore = configStore;
        }
    }

    /**
     * True when both bssid and ssid match the current pair or a single entry; entries with an
     * empty bssid or ssid never match.
     */
    public boolean containsPair(String bssid, String ssid) {
        if (this.currentPair.bssid != null && this.currentPair.ssid != null && this.currentPair.bssid.equals(bssid) && this.currentPair.ssid.equals(ssid)) {
            return true;
        }
        for (Device entry : this.entries) {
            if (!StringUtils.isEmpty(entry.bssid) && !StringUtils.isEmpty(entry.ssid) && entry.bssid.equals(bssid) && entry.ssid.equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    public Device findByName(String ssid) {
        for (Device sd : this.entries) {
            if (!StringUtils.isEmpty(sd.ssid) && sd.ssid.equals(ssid)) {
                return sd;
            }
        }
        return null;
    }

    @Override
    public void onStart3() {
        this.storageManager.reportSpaceState();
        // queryAbility sends at most one request here: the upload when the cached level hasn't
        // reached the server yet, or the query when no matching cache exists.
        queryAbility();
    }

    /**
     * Writes into the WifiItem that onRelease creates; before that, currentPair is null.
     */
    public void setCurrentPair(String bssid, String ssid) {
        this.currentPair.bssid = bssid;
        this.currentPair.ssid = ssid;
    }

    public void setCurrentEntry(Device entry) {
        this.currentEntry = entry;
    }

    @Override
    public void onRelease() {
        // Builds the state the other methods read: the telephony handle for getDeviceId, the entry
        // list, the current pair, and the model and system strings that key the ability cache.
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.configStore = new VConfig();
        this.entries = new ArrayList<>();
        this.currentPair = new WifiHandler.WifiItem();
        this.phoneModel = Build.MANUFACTURER + " " + Build.MODEL;
        this.phoneSystem = Build.BRAND + " " + Build.VERSION.RELEASE;
        boolean isTypeTest;
        // Hard decoding is on when the brand and model are supported or the config forces it;
        // decodeErrorCode then becomes 1, and -1 otherwise.
        if (!PhoneBrand.isSupported(Build.BRAND, Build.MODEL) && !AppConfig.isHardDecodeForced()) {
            isTypeTest = false;
        } else {
            isTypeTest = true;
        }
        PlayerConfig.decodeErrorCode = isTypeTest ? 1 : -1;
        this.sysInfoManager = new SceneStatusManager(this, this.context);
        this.statManager = new WifiNetworkManager(this, this.context);
        this.powerStateHelper = new PowerStateHelper(this, this.context);
        this.storageManager.init();
        this.sysInfoManager.start();
        this.statManager.startMonitoring();
        this.powerStateHelper.init();
        // Comes after the helpers are created and started, since the statistics listener calls
        // statManager on each request.
        if (AppConfig.collectStatistics) {
            initStatistics();
        }
    }

    /**
     * Resolves once and caches the result. On Android 9 and earlier the telephony device ID is
     * tried first, then the secure android_id. An exception skips whatever lookups remain. A
     * result that is empty or shorter than 3 characters is replaced by fallbackId.
     */
    public String getDeviceId() {
        if (this.deviceId == null) {
            try {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    this.deviceId = this.telephonyManager.getDeviceId();
                }
                if (StringUtils.isEmpty(this.deviceId)) {
                    this.deviceId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
                }
            } catch (Exception e) {
                VLog.e("PhoneMgr", e);
            }
            if (StringUtils.isEmpty(this.deviceId) || this.deviceId.length() < 3) {
                VLog.v("PhoneMgr", "StringUtils.isEmpty(imei) || imei.length() < 3 imei = " + this.fallbackId);
                this.deviceId = this.fallbackId;
            }
        }
        return this.deviceId;
    }

    public String getPhoneModel() {
        return this.phoneModel;
    }

    /**
     * Returns true only when a matching server answer was parsed; a cache hit returns false, even
     * when it triggers an upload.
     */
    public boolean queryAbility() {
        if (restoreAbility()) {
            // A cache hit still reports the level if no earlier upload succeeded, so each call
            // retries until the server accepts it.
            if (!abilityUploaded) {
                uploadAbility();
                return false;
            }
            return false;
        }
        HttpRequest request = HttpRequest.post(ApiUrls.phoneAbilityQueryUrl);
        request.contentType("application/json");
        try {
            JSONObject jparam = new JSONObject();
            jparam.put("phoneModel", this.phoneModel);
            jparam.put("phoneSystem", this.phoneSystem);
            jparam.put("phoneSysType", 1);
            JSONArray jarray = new JSONArray();
            jarray.put(1);
            jparam.put("abilityType", jarray);
            request.send(jparam.toString());
            int rsp = request.code();
            String rbody = request.body();
            VLog.v("PhoneMgr", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ApiUrls.phoneAbilityQueryUrl, jparam.toString(), Integer.valueOf(rsp), rbody));
            if (rsp == 200 && !StringUtils.isEmpty(rbody)) {
                JSONObject robject = new JSONObject(rbody);
                String sysModel = robject.optString("phoneModel");
                String sysVersion = robject.optString("phoneSystem");
                // The answer counts only if it echoes this phone's model and system; otherwise the
                // method returns false.
                if (sysModel.equals(this.phoneModel) && sysVersion.equals(this.phoneSystem)) {
                    // ability is read as a string and then parsed, so either an array or its JSON
                    // text is accepted.
                    JSONArray jabilityArray = new JSONArray(robject.optString("ability"));
                    for (int i = 0; i < jabilityArray.length(); i++) {
                        JSONObject object = jabilityArray.getJSONObject(i);
                        // Level 2 from the server is skipped, keeping the current level and cache.
                        // Example: [{abilityType:1, abilityLevel:0}] sets hardDecodeLevel to 0 and
                        // saves it, while abilityLevel 2 changes nothing.
                        if (object.optInt("abilityType") == 1 && object.optInt("abilityLevel") != 2) {
                            hardDecodeLevel = object.optInt("abilityLevel");
                            saveAbility();
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            VLog.e("PhoneMgr", e);
        }
        return false;
    }

    /**
     * Sends the current hardDecodeLevel as ability type 1 unless it was already uploaded; success
     * needs status 200 and a non-empty body.
     */
    public void uploadAbility() {
        if (abilityUploaded) {
            return;
        }
        HttpRequest request = HttpRequest.post(ApiUrls.phoneAbilityUploadUrl);
        request.contentType("application/json");
        try {
            JSONObject jparam = new JSONObject();
            jparam.put("phoneModel", this.phoneModel);
            jparam.put("phoneSystem", this.phoneSystem);
            jparam.put("phoneSysType", 1);
            JSONArray jarray = new JSONArray();
            JSONObject jobject = new JSONObject();
            jobject.put("abilityType", 1);
            jobject.put("abilityLevel", hardDecodeLevel);
            jarray.put(jobject);
            jparam.put("ability", jarray);
            request.send(jparam.toString());
            int rsp = request.code();
            String rbody = request.body();
            VLog.v("PhoneMgr", String.format("url:%s|param:%s|rsp:%s|rbody:%s", ApiUrls.phoneAbilityUploadUrl, jparam.toString(), Integer.valueOf(rsp), rbody));
            if (rsp == 200 && !StringUtils.isEmpty(rbody)) {
                abilityUploaded = true;
            }
        } catch (Exception e) {
            VLog.e("PhoneMgr", e);
        }
        // Saved even when the upload fails, so the cache matches this phone and the next
        // queryAbility takes the cache path and retries the upload instead of querying.
        saveAbility();
    }
}
