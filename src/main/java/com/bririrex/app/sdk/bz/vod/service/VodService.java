/*
 * Runs the cloud side of remote viewing for the app's devices. It calls cloud HTTP endpoints
 * through vodApi or HttpRequest, keeps an MQTT client for point-to-point commands, polls monitored
 * devices on a one-second timer, and reconciles device lists, pending user operations and
 * per-device authority records with the server. onRelease creates the API, DAOs, handler and
 * collections and createSample loads both tables, so the other methods expect both to have run.
 * Commands published over MQTT can register a PendingRequest keyed by message id, which
 * onMsgResponse completes and a second timer expires. doRemoteLive chains a plate check, an online
 * check and either a wait for an MQTT wake-up or a registered wake-up callback.
 */
package com.bririrex.app.sdk.bz.vod.service;

import android.content.Context;
import android.os.SystemClock;

import app.account.ServerUtils;
import app.api.ApiConfig;
import app.download.callback.ResultListener;
import app.config2.AuthHeaders;
import app.core.AppFlags;
import app.core.AppServices;
import app.provider.dao.DevUserAuthorityDao;
import app.provider.dao.LocalSaveUserOptDao;
import app.provider.dao.VodNaoApi;
import app.device.Device;
import app.media.DeviceRecord;
import app.media.ImageItem;
import app.media.MediaItem;
import app.security.PayloadBuilder;
import app.security.PlaybackListener;
import app.serverapi.ApiResult;
import app.serverapi.ApiUrls;
import app.service.BaseService;
import app.service.MsgListener;
import app.status.StorageManager;
import com.github.kevinsawicki.http.HttpRequest;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.CallRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.CaptureRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.CloudDevice;
import com.bririrex.app.sdk.bz.vod.model.DevUserAuthorityModel;
import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.SwitchRemoteCamRequestMsg;
import com.bririrex.app.sdk.bz.vod.model.VallafenMsg;
import com.bririrex.app.sdk.bz.vod.model.VodCamConfInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VTimer;

import gps.LocationInfo;
import listeners.DownloadListener;
import vallafen.VallafenMsgHandler;
import prefs.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import core.MsgIds;

/**
 * 远程回看业务服务：云平台 HTTP 接口、MQTT 通信、远程设备状态查询，
 * 以及本地用户操作与云端设备列表的同步。
 */
public class VodService extends BaseService implements MsgListener,PlaybackListener{
    private static final String TAG = "VodService";
    /**
     * Created in onRelease rather than the constructor, like the DAOs, handler and collections
     * below, so any method touching them expects onRelease to have run first.
     */
    public VodNaoApi vodApi;
    public LocalSaveUserOptDao localSaveOptDao;
    public DevUserAuthorityDao devUserAuthDao;
    /**
     * Replaced by each connectDefaultBroker or startCloudService call after closeMqttClient has
     * shut the previous one; publishMessage and reconnectMqtt use whatever client is stored here,
     * so publishing expects a connect call to have created it.
     */
    public MqttClient mqttClient;
    /**
     * Receives every MQTT payload: handleMessage for the default-broker connection,
     * handleDeviceMessage together with the topic for the connection made by startCloudService.
     */
    public VallafenMsgHandler cloudMessageListener;
    /**
     * Kept so reconnectMqtt can reinstall the same callback; only startCloudService sets it,
     * connectDefaultBroker passes its callback straight to the client.
     */
    private MqttCallback mqttCallback;
    /**
     * True after a connect call returns and again on every arriving message; false on connection
     * loss, on a failed connect and in disconnectMqtt. The connect retry logic, replyCall and
     * setLiveState all branch on it.
     */
    private boolean connected;
    /**
     * Options from the last startCloudService call, reused unchanged by reconnectMqtt.
     */
    private MqttConnectOptions connectOptions;
    /**
     * Exists only while pendingRequests is non-empty; refreshCallbackTimer creates or cancels it
     * after every change to the map.
     */
    private VTimer callbackTimer;
    /**
     * Keyed by the msgid of the outgoing message. Every access happens inside a synchronized
     * method or a block synchronized on this service, including the expiry timer task.
     */
    private HashMap<String, PendingRequest> pendingRequests;
    /**查询远程设备状态 */
    private VTimer statusTimer;
    /** 需要查询状态的设备列表 */
    private List<VodDevice> monitoredDevices;
    /**
     * Selects the poll branch in startStatusQuery: 1 sends a status command, 2 queries status and
     * share users over HTTP, and any other value, including the initial 0, only fetches share
     * users. onStop2 stops polling only when it is 0.
     */
    private int queryMode=0;
    /**
     * Shared by both connect methods. It counts failed attempts and is reset to 0 on success or
     * after the third failure, so each public call gets at most three attempts.
     */
    private int startRetryCount=0;
    /**
     * Cleared before the retry recursion in both connect methods, so the recursive call is not
     * turned away by its own guard.
     */
    private boolean startingCloud=false;//是否正在连接云服务
    /**
     * Reset to an empty string at the start of startCloudService.
     */
    public String startResult ="";
    /**
     * Checked at several points of doRemoteLive, connectCloud, queryRemoteLiveStatus,
     * waitForWakeUp and the wake-up callback, each returning its own code (301, 302, 303, 305,
     * 307) or ignoring the result.
     */
    public boolean interrupted;//是否中断远程回看
    public static int retryDelay;
    public static int retryLimit;
    public static int sessionTimeoutMs = 2400000;
    public static int maxQueryCount = 20;
    public static int queryTimeoutMs = 300000;
    /**
     * Passed by doRemoteLive to queryCarNumStatus, which sends an empty string when it is null.
     */
    public static String carNumber;

    /**
     * In-memory mirror of the LocalSaveUserOptDao table, replaced by queryAll in createSample.
     * Adds and removals go through the synchronized saveLocalOpt and deleteLocalOpt so list and
     * table change together.
     */
    public List<LocalSaveUserOptBean> localSaveOptBeans=new ArrayList<>();
    /**
     * In-memory mirror of the DevUserAuthorityDao table, loaded in createSample; saveDevUserAuth
     * replaces an entry for a known devUuid instead of adding a second one.
     */
    public List<DevUserAuthorityModel> devUserAuthList=new ArrayList<>();
    /**
     * Keeps syncLocalToServer from starting a second run while one is active; the asynchronous
     * path clears it in the runnable's onEnd.
     */
    private boolean syncing=false;
    /**
     * True while a poll timer is active; startStatusQuery returns at once while it is set, and
     * stopStatusQuery clears it even when other devices are still monitored.
     */
    public boolean heartbeatRunning=false;

    public VodService(Context context) {
        super(context);
    }

    /**
     * Builds the collaborators and collections and subscribes to the two message ids that
     * msgArrival handles: internet connected and device added with full info.
     */
    @Override
    public void onRelease(){
        vodApi = new VodNaoApi();
        localSaveOptDao=new LocalSaveUserOptDao(context);
        devUserAuthDao=new DevUserAuthorityDao(context);

        cloudMessageListener = new VallafenMsgHandler(this);
        devices = new LinkedList<>();
        monitoredDevices = new CopyOnWriteArrayList<>();
        pendingRequests = new HashMap<>();

        AppServices.getInstance().phoneManager.addListener(MsgIds.PHONE_INTERNET_CONNECTED,this);
        AppServices.getInstance().deviceManager.addListener(MsgIds.DEVICE_ADD_GET_ALL_INFO,this);
    }

    /**
     * Registers for the general device callbacks (onDeviceDisconnected, onStart3, onStop2) and
     * loads both tables into memory; it uses the DAOs created in onRelease, so it must follow it.
     */
    @Override
    public void createSample(){
        AppServices.getInstance().deviceManager.addListener(this);
        localSaveOptBeans=localSaveOptDao.queryAll();
        devUserAuthList=devUserAuthDao.queryAll();
    }

    @Override
    public void onDeviceDisconnected(Device dev) {
    }

    @Override
    public void onStart3() {
    }

    /**
     * In the share-user-only mode the stopped device is dropped from polling; the other modes keep
     * polling it.
     */
    @Override
    public void onStop2(Device dev) {
        if (queryMode == 0) {
            stopStatusQuery(dev.vodDevice);
        }
    }

    /**
     * 开始状态查询
     */
    public void startStatusQuery(final Device currDev,int queryMode) {
        VLog.v(TAG, "startQueryRemoteDevStatus isHeartRuning = "+heartbeatRunning);
        // Only one poll timer runs at a time: while heartbeatRunning is set a second call is
        // ignored, even for a different device, and that device is not added to the monitored
        // list.
        if (heartbeatRunning) {
            return;
        }
        // Stored in the field rather than captured, because the task reads
        // VodService.this.queryMode on every tick.
        this.queryMode = queryMode;
        // heartbeatRunning is always false here, so this block always runs. A timer left over from
        // an earlier call is cancelled through stopStatusQuery(null), which also empties
        // monitoredDevices, so afterwards only currDev is polled.
        if (statusTimer == null || !heartbeatRunning) {
            if (statusTimer != null) {
                stopStatusQuery(null);
            }
            // monitoredDevices is a CopyOnWriteArrayList, so the timer thread can iterate it while
            // stopStatusQuery removes entries from another thread.
            monitoredDevices.add(currDev.vodDevice);
            heartbeatRunning=true;
            statusTimer = new VTimer("startQueryRemoteDevStatus");
            // No initial delay and a one-second period, so each tick is one second and checkNum
            // counts seconds.
            statusTimer.schedule(new TimerTask() {
                // Because checkNum is reset to 0 after each action and then incremented, an action
                // runs on the first tick and then every N ticks: with N = 10, tick 0 runs, ticks
                // with checkNum 1 to 9 skip, and checkNum 10 runs again ten seconds later. N is
                // 10, 5 and 25 for the three modes.
                long checkNum = 0;
                // errQueue counts consecutive failed rounds in mode 1 and errNum in mode 2; a
                // successful round resets the counter to 0.
                int errNum = 0,errQueue=0;

                // Once the failure count reaches the limit, every monitored device is marked
                // offline with status 0, message 1114120 is dispatched for each, and all polling
                // stops. In mode 2 (limit 3, rounds every 25 s) three failed rounds at ticks 0, 25
                // and 50 stop polling after about 50 seconds.
                private void handlerError(int num,int maxNum) {
                    if (num >= maxNum) {
                        for (VodDevice vdev : monitoredDevices) {
                            vdev.isOnline = false;
                            vdev.status = 0;
                            dispatchMessage(1114120,vdev);
                        }
                        heartbeatRunning=false;
                        VLog.v(TAG, "handlerError errNum = "+num+", maxNum = "+maxNum+", stopQueryRemoteDevStatus");
                        stopStatusQuery(null);
                    }
                }

                @Override
                public void run() {
                    switch (VodService.this.queryMode) {
                        // Although written first, this branch matches every mode other than 1 and
                        // 2. Its fetchShareUsers results are ignored, so this mode never stops
                        // because of errors.
                        default:// 查询分享用户
                            if (checkNum % 10 != 0) {
                                break;
                            }
                            for (VodDevice vdev : monitoredDevices) {
                                fetchShareUsers(vdev);
                            }
                            checkNum = 0;
                            break;
                        case 1:// 发送状态查询指令
                            if (checkNum % 5 != 0) {
                                break;
                            }
                            // Reset before each round of status commands.
                            statusUpdated = false;
                            int cmdCode = 0;
                            // The round stops at the first device whose publish fails, and cmdCode
                            // keeps that code; otherwise it ends as the last device's 0. An empty
                            // monitored list counts as a success.
                            for (int i = 0; i < monitoredDevices.size(); i++) {
                                VodDevice vdev = monitoredDevices.get(i);
                                cmdCode = sendCommand(vdev,"querryStatus");
                                if (cmdCode != 0) {
                                    break;
                                }
                            }
                            checkNum = 0;

                            if(cmdCode!=0){
                                errQueue++;
                                handlerError(errQueue,5);
                            }else{
                                errQueue=0;
                            }
                            break;
                        case 2:// 查询设备状态和分享用户
                            if (checkNum % 25 != 0) {
                                break;
                            }
                            int	code=0;
                            // Both calls are made per device, and the first non-zero code ends the
                            // round and counts as one failure.
                            for (VodDevice vdev : monitoredDevices) {
                                code = queryDeviceStatus(vdev);
                                if (code != 0) {
                                    break;
                                }
                                code = fetchShareUsers(vdev);
                                if (code != 0) {
                                    break;
                                }
                            }
                            checkNum = 0;

                            if(code!=0){
                                errNum++;
                                handlerError(errNum,3);
                            }else{
                                errNum=0;
                            }
                            break;
                    }
                    checkNum++;

                    // Checked after every tick: when currDev's SIM card is half-deactivated it is
                    // dropped from polling, and the timer is cancelled only if no device remains.
                    if(currDev.simCardInfo.isHalfDeactivatedState()){
                        stopStatusQuery(currDev.vodDevice);
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * 停止查询，传入NULL的时候就全停止了；不再轮询指定设备直播状态
     */
    public void stopStatusQuery(VodDevice dev) {
        // Cleared even when other devices remain and the timer keeps running, which lets a later
        // startStatusQuery through; that call then cancels the old timer and restarts polling with
        // its own device only.
        heartbeatRunning=false;
        if(dev==null)
            monitoredDevices.clear();
        else
            monitoredDevices.remove(dev);
        // The timer is cancelled only when no monitored device is left.
        if (statusTimer != null && monitoredDevices.size()==0) {
            VLog.v(TAG, "stopQueryRemoteDevStatus:" + dev);
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    /**
     * Pairs each device of three specific model strings with the device whose ssid is its ssid
     * plus "_ddp_rear" (ssid "CAM1" looks for "CAM1_ddp_rear"). Both become relay devices, the
     * rear one is appended to the main device's children and given it as parent. Only the first
     * match per main device is linked, and running this again on the same objects appends the rear
     * device once more.
     */
    public void linkRearCameras(List<Device> list){
        for(int i=0;i<list.size();i++){
            Device dev = list.get(i);
            if(dev.model.equals("DDPai X2Pro") || dev.model.equals("DDPai X2Pro_Overseas") || dev.model.equals("DDPai S302")) {
                for (int j = 0; j < list.size(); j++) {
                    Device slave = list.get(j);
                    if (slave != null && slave.ssid.equals(dev.ssid + "_ddp_rear")) {
                        dev.role = Device.ROLE_RELAY;//设置为中继设备
                        slave.role = Device.ROLE_RELAY;
                        if(dev.children == null) {
                            dev.children = new ArrayList<Device>();
                        }
                        dev.children.add(slave);
                        slave.setParentDev(dev);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 查询远程设备的位置、在线状态与观看人数
     */
    public int queryDeviceStatus(VodDevice vdev) {
        // Reads position, speed, online flag, work status and viewer counts from vodApi.getVodLink
        // and dispatches 1114120 with the updated device. The result's transport code is returned
        // even when parsing fails, in which case nothing is dispatched. optDouble yields NaN for a
        // missing coordinate.
        int netCode = 0;
        ApiResult<String> result = vodApi.getVodLink(vdev.devUuid);
        if (result.code == 0) {
            JSONObject rootJson = null;
            try {
                rootJson = new JSONObject(result.value);
                vdev.latitude = rootJson.optDouble("latitude");
                vdev.longitude = rootJson.optDouble("longitude");
                vdev.speed = rootJson.optInt("speed");
                vdev.isOnline = rootJson.optBoolean("isOnline");
                vdev.status = rootJson.optInt("workStatus");
                // workStatus 4 is reported as 3, and an offline device always gets 0: isOnline
                // true with workStatus 4 gives status 3, isOnline false gives 0 whatever
                // workStatus was.
                vdev.status = vdev.status == 4 ? 3 : vdev.status;
                vdev.shareInfo.watchingNum = rootJson.optInt("onlinePerson");
                vdev.shareInfo.watchedTotalNum = rootJson.optInt("totalWatcher");
                if(!vdev.isOnline){
                    vdev.status = 0;
                }
                dispatchMessage(1114120,vdev);
            }catch (JSONException e) {
                VLog.e(TAG, e);
            }
            netCode = result.code;
        }else{
            netCode = result.code;
        }
        return netCode;
    }

    /**
     * Parses an array of objects with name and coverPath; getString throws on a missing key, which
     * abandons the whole update. On success the device's existing share-user list is updated in
     * place and message 1114118 is dispatched with the share info. Returns the transport code.
     */
    private int fetchShareUsers(VodDevice vdev) {
        ApiResult<String> result = vodApi.getShareUsers(vdev.devUuid);
        if (result.code == 0) {
            try {
                JSONArray dataArray = new JSONArray(result.value);
                List<User> users = new ArrayList<>();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataJson = dataArray.getJSONObject(i);
                    User user = new User();
                    user.loginName = dataJson.getString("name");
                    user.coverPath = dataJson.getString("coverPath");
                    users.add(user);
                }
                syncUserList(vdev.shareInfo.getShareUserList(), users);
                dispatchMessage(1114118, vdev.shareInfo);
            } catch (JSONException e) {
                VLog.e(TAG, e);
            }
        }
        return result.code;
    }

    /** 使 users 与 newUsers 的内容保持一致 */
    private void syncUserList(List<User> users, List<User> newUsers) {
        // Uses User.equals for both passes and keeps existing objects for users present in both
        // lists. With users [A, B] and newUsers [B, C], the first pass gives [A, B, C] and the
        // second removes A, leaving [B, C].
        for (User user : newUsers) {
            if (!users.contains(user)) {
                users.add(user);
            }
        }
        Iterator<User> iterator = users.iterator();
        while (iterator.hasNext()) {
            if (!newUsers.contains(iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns an empty list when the request fails. On a JSON error the devices parsed before it
     * are still returned, but without rear-camera linking, and the raw body is passed to
     * ServerUtils.parseErrorCode.
     */
    public List<Device> fetchRemoteDevices(long uuid){
        ApiResult<String> result = vodApi.fetchUserInfo(uuid);
        List<Device> remoteDevs = new ArrayList<>();
        if (result.code == 0) {
            try {
                JSONArray dataArray = new JSONArray(result.value);
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataJson = dataArray.getJSONObject(i);
                    Device device = new Device();
                    device.devType = dataJson.optInt("devType");
                    device.deviceName = dataJson.optString("deviceName");
                    device.macAddr = dataJson.optString("macAddr");
                    device.devUuid = dataJson.optString("uuid");
                    device.ipAddr = dataJson.optString("ipAddrStr");
                    device.wifiPassword = dataJson.optString("wifiPwd");
                    device.bssid = dataJson.optString("bssid");
                    device.ssid = dataJson.optString("ssid");
                    device.serialNo = dataJson.optString("cid");
                    // The cloud half gets the same cid and uuid, so lookups that go through
                    // vodDevice, such as findDeviceByCid, also work on downloaded devices.
                    device.vodDevice.deviceCId = device.serialNo;
                    device.vodDevice.devUuid = device.devUuid;
                    device.model = dataJson.optString("model");
                    device.version = dataJson.optString("version");
                    device.lastAccessDate = dataJson.optLong("lastUseDate");
                    // Taken from the local configuration, not from the server record.
                    device.autoDown = AppServices.getInstance().configManager.config.autoDownFileOnWifi;
                    device.hardwareId = dataJson.optString("sn");
                    // SIM fields are filled only when simIccid is non-empty; simSupport 1 is what
                    // later makes toCloudDevice send the iccid back.
                    String iccid=dataJson.optString("simIccid");
                    if(!StringUtils.isEmpty(iccid)){
                        device.simCardInfo.simSupport = 1;
                        device.simCardInfo.simCcid =iccid;
                        device.simCardInfo.lifeState=dataJson.optString("simState");
                        device.simCardInfo.assistantflag=dataJson.optInt("simAssistantflag");
                        device.simCardInfo.lastModifyDate=dataJson.optLong("simDate");
                        device.simCardInfo.simCardType=dataJson.optInt("category");
                    }
                    remoteDevs.add(device);
                }

                linkRearCameras(remoteDevs);
            } catch (JSONException e) {
                ServerUtils.parseErrorCode(result.value);
                VLog.e(TAG, e);
            }
        }
        return remoteDevs;
    }

    /**
     * Posts the device uuid, event type and paging values and turns each entry into an ImageItem
     * of type 9 in the device's album. A non-zero error_code returns an empty list; any exception,
     * including a missing error_info, returns whatever was built before it.
     */
    public List<MediaItem> queryRemoteEvents(Device device, int eventType, int pageNum, int pageSize) {
        List<MediaItem> items = new ArrayList<>();
        String url = ApiUrls.eventListUrl;
        HttpRequest httpRequest = HttpRequest.post(String.format(url));
        httpRequest.contentType("application/json");
        AuthHeaders.addAuthHeaders(httpRequest, false);
        try {
            JSONObject param = new JSONObject();
            param.put("uuid", device.devUuid);
            param.put("eventType", eventType);
            param.put("pageNum", pageNum);
            param.put("pageSize", pageSize);
            httpRequest.send(param.toString());
            int resultCode = httpRequest.code();
            String str = httpRequest.body();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, param.toString(), resultCode, str));
            JSONObject dataObj = new JSONObject(str);
            if (dataObj.optInt("error_code") != 0) {
                return items;
            }
            JSONArray dataArray = dataObj.optJSONObject("error_info").getJSONArray("data");
            int albumId = DeviceRecord.getAlbumsId(device);
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataJson = dataArray.getJSONObject(i);
                ImageItem item = new ImageItem();
                item.type = 9;
                item.id = dataJson.optInt("id");
                item.albumId = albumId;
                item.createTime = dataJson.optLong("time");
                item.thumbUrl = dataJson.optString("thumbUrl");
                item.remoteUrl = dataJson.optString("hdUrl");
                item.name = FileUtils.getFileName(item.remoteUrl);
                // The local path is the device's package directory plus the file name taken from
                // the HD url; when that file already exists the item is marked downloaded and its
                // file info is loaded.
                item.path = StorageManager.getPackageDirFor(device, 0) + item.name;
                VLog.v(TAG, "localUrl:" + FileUtils.isFileExist(item.path) + " " + item.path);
                if (FileUtils.isFileExist(item.path)) {
                    item.downloaded = true;
                    item.loadFileInfo();
                }
                items.add(item);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return items;
    }

    /**
     * Duplicates are detected with LocalSaveUserOptBean.equals, so the same operation is stored
     * once; the DAO row is inserted only for a new entry.
     */
    public synchronized void saveLocalOpt(LocalSaveUserOptBean localSaveUserOptBean){
        LogcatUtils.printStack(TAG,"insertLocalSaveOptBean");
        if(!localSaveOptBeans.contains(localSaveUserOptBean)) {
            VLog.d(TAG, "insertLocalSaveOptBean" + "  localSaveUserOptBean:" + localSaveUserOptBean.toString());
            localSaveOptBeans.add(localSaveUserOptBean);
            localSaveOptDao.insert(localSaveUserOptBean);
        }
    }

    /**
     * Removes the in-memory entry by equals and the table row by its id.
     */
    public synchronized void deleteLocalOpt(LocalSaveUserOptBean localSaveUserOptBean){
        LogcatUtils.printStack(TAG,"deleteLocalSaveOptBean");
        if(localSaveOptBeans.contains(localSaveUserOptBean)) {
            localSaveOptBeans.remove(localSaveUserOptBean);
            localSaveOptDao.deleteById(localSaveUserOptBean.id);
        }
    }

    /**
     * Works only for a logged-in user. Under the lock it sorts the list and copies the current
     * user's operations, so the network calls below run without holding the lock. Each operation
     * that succeeds or was already synced is deleted afterwards; skipped or failed ones stay for
     * the next run. The device lists are then reconciled by syncDevicesToServer.
     */
    private void syncLocalOptsToServer(){
        User cu = AppServices.getInstance().accountService.getCurrentUser();
        if(cu!=null && cu.isLogon){
            List<LocalSaveUserOptBean> locNedSyncLists = new ArrayList<>();
            synchronized (this) {
                Collections.sort(localSaveOptBeans);
                VLog.d(TAG,"after localSaveUserOptBeanList:"+localSaveOptBeans.toString());

                for (int i = 0; i < localSaveOptBeans.size(); i++) {
                    LocalSaveUserOptBean temp = localSaveOptBeans.get(i);
                    if(localSaveOptBeans.get(i).userServerId == cu.serverUserId){
                        locNedSyncLists.add(temp);
                    }
                }
            }
            VLog.d(TAG,"after locNedSyncLists:"+locNedSyncLists.toString());
            List<LocalSaveUserOptBean> syncSuccs = new ArrayList<>();
            for (int i = 0; i < locNedSyncLists.size(); i++) {
                LocalSaveUserOptBean opt = locNedSyncLists.get(i);
                // Entries already marked as synced skip the request and fall through to syncSuccs,
                // so they are only removed.
                if(!opt.isSyncServer){
                    int	code;
                    switch (opt.operateType){
                        case 0:
                            code = deleteDevices(new String[]{opt.devUuid});
                            break;
                        case 1:
                            code = authorizeDevices(opt.userServerId,new String[]{opt.devUuid});
                            break;
                        case 2:
                            Device device = AppServices.getInstance().deviceManager.findByGroup(opt.devUuid);
                            if(device == null){
                                // This continue skips the record without adding it to syncSuccs,
                                // so it stays queued.
                                continue; //取不到设备对象，不处理该记录
                            }
                            List<CloudDevice> postList = new ArrayList<>();
                            postList.add(toCloudDevice(device,cu));
                            // A relay root also posts its first child, so the rear camera is
                            // uploaded together with the main device.
                            if(device.isRelayDevice() && device.isRootNode()) {
                                postList.add(toCloudDevice(device.getFirstChild(),cu));
                            }
                            code = uploadDevices(opt.userServerId, postList);
                            break;
                        default:
                            continue;
                    }
                    // A failed call keeps the operation queued for the next sync.
                    if (code != 0) {
                        continue;
                    }
                }
                syncSuccs.add(opt);
            }
            // Deleting after the loop keeps the list unchanged while it is being walked; each
            // deletion takes the lock.
            for(int i=0;i<syncSuccs.size();i++) {
                deleteLocalOpt(syncSuccs.get(i));
            }
            syncDevicesToServer(cu);
        }
    }

    /**
     * Compares server and local devices with Device.equals. If the server list is empty, including
     * when fetchRemoteDevices failed, every local device is uploaded. Otherwise a local device
     * missing remotely is uploaded when needReconnect is false and removed locally when it is
     * true, and a device on both sides is uploaded when isNedUpToServer reports a difference. With
     * local A (false), B (true), C and remote C', D: A is uploaded, B removed, C uploaded if
     * changed, D added locally.
     */
    public void syncDevicesToServer(User cu){
        List<Device> remoteDevs = fetchRemoteDevices(cu.serverUserId);
        VLog.d(TAG,"after getRemoteDevs remoteDevs:"+remoteDevs.toString());
        List<Device> localDevs = AppServices.getInstance().deviceManager.getDevices();
        List<Device> getDevs = new ArrayList<>();
        getDevs.addAll(localDevs);
        VLog.d(TAG,"after getDevs localDevs:"+getDevs.toString());

        List<Device> nedLocalDelDevs = new ArrayList<>();
        List<Device> nedAddLocalDevs = new ArrayList<>();
        List<Device> nedUpdateDev = new ArrayList<>();

        //最终nedUpdateDev = nedAddServerDevs + serverLocSame(同一设备云端云端信息修改过)
        if(remoteDevs.size()==0){ //比较完后，全部是新增的操作
            nedUpdateDev.addAll(getDevs);
        }else {
            for (Device device : getDevs) {
                if (!remoteDevs.contains(device) && !device.needReconnect) {
                    nedUpdateDev.add(device);
                }
                if(!remoteDevs.contains(device) && device.needReconnect){
                    nedLocalDelDevs.add(device);
                }
                if(remoteDevs.contains(device)){
                    CloudDevice cloudDev = toCloudDevice(remoteDevs.get(remoteDevs.indexOf(device)),cu);
                    if(cloudDev.isNedUpToServer(toCloudDevice(device,cu))){//数据是否需要同步到云端
                        nedUpdateDev.add(device);
                    }
                }
            }
        }

        VLog.d(TAG,"after nedLocalDelDevs:"+nedLocalDelDevs.toString());
        VLog.d(TAG,"after nedUpdateDev:"+nedUpdateDev.toString());

        for (Device dev : remoteDevs) {
            if (!getDevs.contains(dev)) {
                nedAddLocalDevs.add(dev);
            }
        }

        VLog.d(TAG,"after nedAddLocalDevs:"+nedAddLocalDevs.toString());

        AppServices.getInstance().deviceManager.removeDevices(nedLocalDelDevs);
        AppServices.getInstance().deviceManager.addDevices(nedAddLocalDevs);
        // Dispatched after every reconciliation, even when nothing was added or removed.
        dispatchMessage(264705,null);

        List<CloudDevice> postList = toCloudDevices(nedUpdateDev,cu);
        int	code = uploadDevices(cu.serverUserId,postList);
        if(code == 0){
            for(Device dev : nedUpdateDev){
                // After a successful upload the flag marks the device as known to the server, so a
                // later sync that no longer finds it remotely removes it locally instead of
                // uploading it again.
                dev.needReconnect = true;
                AppServices.getInstance().deviceManager.deviceDao.update(dev);
            }
        }
        // Authority records are refreshed after the device lists have been reconciled.
        syncDevicesForUser(cu);
    }

    /**
     * With syncAsyc true the work runs on the thread pool and syncing is cleared in onEnd, so this
     * returns at once; otherwise it runs on the caller's thread and the flag is cleared
     * afterwards.
     */
    public void syncLocalToServer(boolean syncAsyc){
        if(syncing){
            VLog.d(TAG,"isSysnLocalToServering:"+syncing);
            return;
        }
        syncing=true;
        VLog.d(TAG,"sysnLocalSaveToServer()"+" localSaveUserOptBeanList:"+ localSaveOptBeans.toString());
        if(syncAsyc){
            VThreadPool.start(new VRunnable("sync_local_to_server") {
                @Override
                public void vrun() {
                    syncLocalOptsToServer();
                }
                @Override
                protected void onEnd() {
                    syncing=false;
                }
            });
            return;
        }else{
            syncLocalOptsToServer();
        }
        syncing=false;
    }

    /**
     * A null device gives an empty CloudDevice, which happens when a relay root has no first
     * child. isOpenSl is 1 when the device has a relation, and the iccid is sent only for
     * SIM-capable devices.
     */
    private CloudDevice toCloudDevice(Device device,User cu){
        CloudDevice cloudDev = new CloudDevice();
        if(device == null){
            return cloudDev;
        }
        cloudDev.bssid = device.bssid;
        cloudDev.ssid = device.ssid;
        cloudDev.deviceName = device.deviceName;
        cloudDev.devType = device.devType;
        cloudDev.uuid = device.devUuid;
        cloudDev.ipAddrStr = device.ipAddr;
        cloudDev.macAddr = device.macAddr;
        cloudDev.model = device.model;
        cloudDev.runTime = device.runTime;
        cloudDev.wifiPwd = device.wifiPassword;
        cloudDev.cid = device.serialNo;
        cloudDev.lastUseDate = device.lastAccessDate;
        cloudDev.sn = device.hardwareId;
        cloudDev.version = device.version;
        cloudDev.testDate = device.lastSeen;
        cloudDev.orderNum = device.deviceTag;
        cloudDev.isOpenSl = device.hasRelation()?1:0;
        SimCardParamInfo simCardInfoRt = device.simCardInfo;
        if(simCardInfoRt.simSupport==1){
            cloudDev.iccid =simCardInfoRt.simCcid;
        }
        // The location comes from the user's profile, or, when there is no user or no profile
        // location, from the GPS source's joined address, and stays unset when neither is
        // available.
        if(cu==null || StringUtils.isEmpty(cu.location)) {
            LocationInfo locationInfo = AppServices.getInstance().locationGpsSource.getLocationInfo(5);
            if(locationInfo!=null && !StringUtils.isEmpty(locationInfo.getJoinedAddress("/"))){
                cloudDev.location = locationInfo.getJoinedAddress("/");
            }
        }else{
            cloudDev.location = cu.location;
            // replaceAll takes a regex, but the middle dot has no special meaning, so "A·B"
            // becomes "A/B".
            if(cloudDev.location.indexOf("·") == -1){}else{
                cloudDev.location = cloudDev.location.replaceAll("·","/");
            }
        }
        return cloudDev;
    }

    private List<CloudDevice> toCloudDevices(List<Device> devices,User cu){
        List<CloudDevice> items = new ArrayList<>();
        for(Device device : devices){
            items.add(toCloudDevice(device,cu));
        }
        return items;
    }

    /**
     * Returns the server's error_code, or -1 when the request fails or the body lacks a valid
     * error_code.
     */
    public int uploadDevices(long uuid,List<CloudDevice> devices){
        ApiResult<String> result = vodApi.bindDevices(uuid, devices);
        if (result.code == 0) {
            try {
                JSONObject dataObj = new JSONObject(result.value);
                return dataObj.getInt("error_code");
            } catch (Exception e) {
                VLog.e(TAG, e.getStackTrace().toString());
                return -1;
            }
        }
        return -1;
    }

    /**
     * Sends the ids through vodApi.queryDeviceList; when error_code is 0 each id is recorded as
     * authorized to uuid with an empty nickname. Returns error_code, or -1 on transport or parse
     * failure.
     */
    public int authorizeDevices(long uuid, String[] clientIds){
        ApiResult<String> result = vodApi.queryDeviceList(clientIds);
        if (result.code == 0) {
            try {
                JSONObject dataObj = new JSONObject(result.value);
                int errorCode = dataObj.getInt("error_code");
                if (errorCode == 0) {
                    for (int i = 0; i < clientIds.length; i++) {
                        DevUserAuthorityModel devUserAuthorityModel = new DevUserAuthorityModel(clientIds[i], uuid, "");
                        saveDevUserAuth(devUserAuthorityModel);
                    }
                }
                return errorCode;
            } catch (Exception e) {
                VLog.e(TAG, e.getStackTrace().toString());
                return -1;
            }
        }
        return -1;
    }

    /**
     * Sends the ids through vodApi.queryDeviceStatus and returns its error_code, or -1 on failure;
     * syncLocalOptsToServer uses it for operation type 0.
     */
    public int deleteDevices(String[] clientIds){
        ApiResult<String> result = vodApi.queryDeviceStatus(clientIds);
        if (result.code == 0) {
            try {
                JSONObject dataObj = new JSONObject(result.value);
                return dataObj.getInt("error_code");
            } catch (Exception e) {
                VLog.e(TAG, e.getStackTrace().toString());
                return -1;
            }
        }
        return -1;
    }

    /**
     * Iterates over a snapshot of the manager's list and handles only SIM-capable devices. Only a
     * 0 result sets forceLogin and persists the device; 629143 and -1 leave it unchanged.
     */
    public void syncDevicesForUser(User cu){
        List<Device> localDevs = AppServices.getInstance().deviceManager.getDevices();
        List<Device> getDevs = new ArrayList<>();
        getDevs.addAll(localDevs);
        for(Device device : getDevs){
            if(device!=null && device.isSupportSim()){
                int code = authorizeDevice(cu,device.devUuid);
                if(code == 0){
                    device.forceLogin=true;
                    AppServices.getInstance().deviceManager.deviceDao.update(device);
                }
            }
        }
    }

    /**
     * Three outcomes: error_code 0 records the given user with their nickname and returns 0;
     * 629143 records the earlier authorizer from error_info and returns 629143; any other code
     * deletes the record and returns -1. A transport or parse failure returns -1 and leaves the
     * record unchanged.
     */
    public int authorizeDevice(User user,String clientId){
        ApiResult<String> result = vodApi.queryDevice(clientId);
        if (result.code == 0) {
            try {
                JSONObject dataObj = new JSONObject(result.value);
                int errorCode = dataObj.getInt("error_code");
                if (errorCode == 0) {
                    DevUserAuthorityModel devUserAuthorityModel = new DevUserAuthorityModel(clientId, user.serverUserId, user.nickName);
                    saveDevUserAuth(devUserAuthorityModel);
                }else if (errorCode == 629143) {
                    // error_info is read as a string and parsed again as its own JSON object.
                    String errorInfo = dataObj.getString("error_info");
                    JSONObject errorInfoObj = new JSONObject(errorInfo);
                    int preAuthUserId = errorInfoObj.getInt("preAuthUserId");
                    String preAuthUserNickName = errorInfoObj.getString("preAuthUserNickName");
                    DevUserAuthorityModel devUserAuthorityModel = new DevUserAuthorityModel(clientId, preAuthUserId, preAuthUserNickName);
                    saveDevUserAuth(devUserAuthorityModel);
                    return 629143;//有其它账户授权
                }else{
                    deleteDevUserAuth(clientId);
                    return -1;
                }
                return 0;
            } catch (Exception e) {
                VLog.e(TAG, e.getStackTrace().toString());
                return -1;
            }
        }
        return -1;
    }

    /**
     * The loop keeps the last entry with the same devUuid. A matching entry with the same userId
     * and nickname is left alone; a different one is replaced in memory and updated in the table
     * under the old row id. Saving (dev1, 7, "a") over (dev1, 7, "a") does nothing, over (dev1, 8,
     * "a") it replaces.
     */
    public void saveDevUserAuth(DevUserAuthorityModel devUserAuthorityModel){
        LogcatUtils.printStack(TAG,"insertDevUserAuthRe");
        VLog.d(TAG,"devUserAuthorityModel:"+devUserAuthorityModel.toString());
        DevUserAuthorityModel remModel=null;
        for(DevUserAuthorityModel model : devUserAuthList) {
            if(model.devUuid.equals(devUserAuthorityModel.devUuid)){
                remModel=model;
            }
        }
        if(remModel!=null) {
            if(remModel.userId!=devUserAuthorityModel.userId || !remModel.nickName.equals(devUserAuthorityModel.nickName)){
                devUserAuthorityModel.id = remModel.id;
                devUserAuthList.remove(remModel);
                devUserAuthList.add(devUserAuthorityModel);
                devUserAuthDao.update(devUserAuthorityModel);
            }
        }else{
            devUserAuthList.add(devUserAuthorityModel);
            devUserAuthDao.insert(devUserAuthorityModel);
        }
    }

    /**
     * The last in-memory entry with this uuid is removed and the table is cleared by uuid; nothing
     * happens when no entry matches.
     */
    public void deleteDevUserAuth(String devUuid){
        DevUserAuthorityModel param=null;
        for(DevUserAuthorityModel model : devUserAuthList) {
            if(model.devUuid.equals(devUuid)){
                param=model;
            }
        }
        if(param!=null) {
            devUserAuthList.remove(param);
            devUserAuthDao.deleteByUuid(devUuid);
        }
    }

    /**
     * Same as deleteDevUserAuth, keyed by the device's uuid.
     */
    public void removeDevUserAuthFor(Device dev){
        DevUserAuthorityModel param=null;
        for(DevUserAuthorityModel model : devUserAuthList) {
            if(model.devUuid.equals(dev.devUuid)){
                param=model;
            }
        }
        if(param!=null) {
            devUserAuthList.remove(param);
            devUserAuthDao.deleteByUuid(dev.devUuid);
        }
    }

    /**
     * Returns 0 when the device has no record or no user is logged in, 1 when the record belongs
     * to the current user and 2 when it belongs to another account. A record for user 7 gives 1 to
     * user 7 and 2 to user 8.
     */
    public int getAuthState(Device dev){
        DevUserAuthorityModel param=null;
        for(DevUserAuthorityModel devUserAuthorityModel : devUserAuthList) {
            if(devUserAuthorityModel.devUuid.equals(dev.devUuid)){
                param=devUserAuthorityModel;
            }
        }
        if(param==null) {
            return 0;
        }else{
            User cu = AppServices.getInstance().accountService.getCurrentUser();
            if(cu==null || !cu.isLogon){
                return 0;
            }
            if(param.userId!=cu.serverUserId){
                return 2;
            }else{
                return 1;
            }
        }
    }

    /**
     * Returns an empty string when the device has no authority record.
     */
    public String getAuthNickName(Device dev){
        DevUserAuthorityModel param=null;
        for(DevUserAuthorityModel devUserAuthorityModel : devUserAuthList) {
            if(devUserAuthorityModel.devUuid.equals(dev.devUuid)){
                param=devUserAuthorityModel;
            }
        }
        if(param!=null) {
            return param.nickName;
        }
        return "";
    }

    /**
     * 连接默认的 broker
     */
    public void connectDefaultBroker(String userName,String password) {
        // Connects with the phone's device id as client id, in-memory persistence and a clean
        // session, then subscribes to topic "0" at QoS 0. MqttClient is the blocking Paho client,
        // so connect returns only after the broker accepts or rejects. On failure it waits 50 ms
        // and calls itself again, giving three attempts in all.
        if (startingCloud) {
            VLog.v(TAG, "startCloudService isStartingCloudService");
            return;
        }
        MemoryPersistence resource;
        VLog.v(TAG, "isStartingCloudService = true");
        startingCloud = true;
        String clientId = AppServices.getInstance().phoneManager.getDeviceId();
        resource = new MemoryPersistence();
        String uri = ApiConfig.mqttBrokerUri;
        try {
            VLog.v(TAG, "clientId = " + clientId);
            // Any earlier client is disconnected and closed before the field is replaced.
            closeMqttClient();
            mqttClient = new MqttClient(uri, clientId, resource);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setUserName(userName);
            options.setPassword(password.toCharArray());
            VLog.v(TAG, "Connecting to broker: " + uri);
            mqttClient.setCallback(new MqttCallback() {
                @Override
                public void messageArrived(String topicName, MqttMessage mqttMessage) {

                    // Any arriving message counts as proof that the connection is alive.
                    connected = true;
                    VLog.v(TAG, "messageArrived topic = " + topicName + ", mqttMessage = " + mqttMessage);
                    try {
                            VLog.v(TAG, "AcceptCloudMessageListener accept=" + mqttMessage.toString());
                            cloudMessageListener.handleMessage(mqttMessage.toString());
                    } catch (Exception ex) {
                        VLog.e(TAG, ex.getStackTrace().toString());
                    }
                }
                @Override
                public void connectionLost(Throwable throwable) {
                    VLog.v(TAG, "connectionLost throwable = " + throwable);
                    connected = false;
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    VLog.v(TAG, "deliveryComplete iMqttDeliveryToken = " + iMqttDeliveryToken);
                }
            });
            mqttClient.connect(options);
            connected = true;
            VLog.v(TAG, "Connected");


            mqttClient.subscribe("0", 0);
            VLog.v(TAG, "subscribe 0");
        } catch (MqttException e) {
            VLog.v(TAG, "reason " + e.getReasonCode());
            VLog.v(TAG, "msg " + e.getMessage());
            VLog.v(TAG, "loc " + e.getLocalizedMessage());
            VLog.v(TAG, "cause " + e.getCause());
            VLog.v(TAG, "excep " + e);
            VLog.e(TAG, e.toString());
            connected = false;
        }
        VLog.v(TAG, "isStartingCloudService = false");
        // Cleared before the retry so the recursive call is not turned away by the guard at the
        // top.
        startingCloud = false;
        if (!connected) {
            TimeUtils.sleep(50);
            startRetryCount++;
            VLog.v(TAG, "retryStartCloudNum = " + startRetryCount);
            // First failure sets the count to 1 and retries, the second to 2 and retries, the
            // third to 3, which resets it to 0 and gives up.
            if (startRetryCount >= 3) {// 重试三次
                startRetryCount = 0;
                connected = false;
            } else {
                connectDefaultBroker(userName,password);
            }
        } else {
            startRetryCount = 0;
        }
    }

    /**
     * Like connectDefaultBroker but with a caller-supplied uri, and the options and callback are
     * kept for reconnectMqtt. Messages are passed on with their topic. With unAwaken false it also
     * subscribes to the awaken topic of the manager's first device, so the device list must not be
     * empty then.
     */
    public void startCloudService(String userName,String password,String uri,boolean unAwaken) {
        if (startingCloud) {
            VLog.v(TAG, "startCloudService isStartingCloudService");
            return;
        }
        MemoryPersistence resource;
        VLog.v(TAG, "isStartingCloudService = true"+" status:"+unAwaken+" onlineStatus:"+wokenUp);
        startingCloud = true;
        startResult="";
        String clientId = AppServices.getInstance().phoneManager.getDeviceId();
        resource = new MemoryPersistence();
        try {
            VLog.v(TAG, "clientId = " + clientId);
            closeMqttClient();
            mqttClient = new MqttClient(uri, clientId, resource);
            connectOptions = new MqttConnectOptions();
            connectOptions.setCleanSession(true);
            connectOptions.setUserName(userName);
            connectOptions.setPassword(password.toCharArray());
            VLog.v(TAG, "Connecting to broker: " + uri);
            mqttCallback=new MqttCallback() {
                @Override
                public void messageArrived(String topicName, MqttMessage mqttMessage) {

                    connected = true;
                    VLog.v(TAG, "messageArrived topic = " + topicName + ", mqttMessage = " + mqttMessage);
                    try {
                        VLog.v(TAG, "AcceptCloudMessageListener accept=" + mqttMessage.toString());
                        cloudMessageListener.handleDeviceMessage(topicName,mqttMessage.toString());
                    } catch (Exception ex) {
                        VLog.e(TAG, ex.getStackTrace().toString());
                    }
                }
                @Override
                public void connectionLost(Throwable throwable) {
                    VLog.v(TAG, "connectionLost throwable = " + throwable);
                    connected = false;
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    VLog.v(TAG, "deliveryComplete iMqttDeliveryToken = " + iMqttDeliveryToken);
                }
            };
            mqttClient.setCallback(mqttCallback);
            mqttClient.connect(connectOptions);
            connected = true;
            VLog.v(TAG, "Connected");

            mqttClient.subscribe("0", 0);
            if(!unAwaken)
            mqttClient.subscribe("device/awaken/"+ AppServices.getInstance().deviceManager.getDevices().get(0).devUuid);
            VLog.v(TAG, "subscribe 0");
        } catch (MqttException e) {
            VLog.v(TAG, "reason " + e.getReasonCode());
            VLog.v(TAG, "msg " + e.getMessage());
            VLog.v(TAG, "loc " + e.getLocalizedMessage());
            VLog.v(TAG, "cause " + e.getCause());
            VLog.v(TAG, "excep " + e);
            VLog.e(TAG, e.toString());
            connected = false;
        }
        VLog.v(TAG, "isStartingCloudService = false");
        startingCloud = false;
        if (!connected) {
            TimeUtils.sleep(50);
            startRetryCount++;
            VLog.v(TAG, "retryStartCloudNum = " + startRetryCount);
            if (startRetryCount >= 3) {// 重试三次
                startRetryCount = 0;
                connected = false;
                // When a wake-up-only connection fails three times, the phone manager is told with
                // 2162691, the same message the wake-up callback sends on failure.
                if(unAwaken){AppServices.getInstance().phoneManager.dispatchMessage(2162691,null);}
            } else {
                if(unAwaken && connected){
                    startRetryCount = 0;
                    return;
                }
                if(!connected){
                    startCloudService(userName,password,uri,unAwaken);
                }
            }
        } else {
            startRetryCount = 0;
        }
    }

    /**
     * Builds "0/<device uuid>/<phone id>": "abc" and "p1" give "0/abc/p1". Returns null when
     * either id is empty, which sendToUser turns into -1.
     */
    private String buildDstTopic(String devUuid){
        String dstClientId =devUuid;//获取 Topic 目标设备的 ClientId
        String orgClientId = AppServices.getInstance().phoneManager.getDeviceId();
        if (StringUtils.isEmpty(dstClientId) || StringUtils.isEmpty(orgClientId)) {
            VLog.e(TAG,"getPoint2PointTopic dstClientId is empty or orgClientId is empty, return null.");
            return null;
        }

        String topic = "0" + "/" + dstClientId + "/";
        topic = topic+orgClientId;
        return topic;
    }

    /**
     * Publishes at QoS 2 and returns an ApiResult carrying only the code: 0 when published, -1
     * when the topic cannot be built or publishing fails.
     */
    public ApiResult<String> sendToUser(String devUUid,String msgId,String params) {
        String topic =buildDstTopic(devUUid);
        String data = VallafenMsg.creatToUserMsg(devUUid,msgId,params);
        int code = 0;
        if (!StringUtils.isEmpty(topic)) {
            code = publishMessage(topic, data,2);
        } else {
            code = -1;
        }
        return new ApiResult<>(null, code);
    }

    /**
     * The payload is encoded with the platform default charset. Returns 0 when the client accepted
     * the message and -1 on MqttException.
     */
    private int publishMessage(String topic, String message,int qos) {
        VLog.v(TAG, "Publishing topic = " + topic + ", message = " + message + ", qos = " + qos);
        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setQos(qos);
        try {
            mqttClient.publish(topic, mqttMessage);
            VLog.v(TAG, "Message published");
        } catch (MqttException e) {
            VLog.v(TAG, "reason " + e.getReasonCode());
            VLog.v(TAG, "msg " + e.getMessage());
            VLog.v(TAG, "loc " + e.getLocalizedMessage());
            VLog.v(TAG, "cause " + e.getCause());
            VLog.v(TAG, "excep " + e);
            VLog.e(TAG, e.toString());
            return -1;
        }
        return 0;
    }

    /**
     * Disconnects only a connected client, then closes it; errors are logged, and the field keeps
     * the closed client until it is replaced.
     */
    private void closeMqttClient() {
        if (mqttClient == null) {
            return;
        }
        try {
            if (mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
            mqttClient.close();
        } catch (MqttException e) {
            VLog.e(TAG, e.toString());
        }
    }

    /**
     * The flag is cleared first, so isConnected reports false even if disconnect throws. The
     * client is kept so reconnectMqtt can reuse it.
     */
    public void disconnectMqtt() {
        try {
            connected = false;
            if (mqttClient != null) {
                mqttClient.disconnect();
                VLog.v(TAG, "Disconnected");
            }
        } catch (Exception ex) {
            VLog.e(TAG, ex.getStackTrace().toString());
        }
    }

    /**
     * Reuses the client, options and callback from the last startCloudService call. A failure is
     * only printed, and even after success connected stays false until a message arrives.
     */
    public void reconnectMqtt() {
        if(!connected && mqttClient!=null){
            VLog.i(TAG,"reconnectMqtt");
            mqttClient.setCallback(mqttCallback);
            try {
                mqttClient.connect(connectOptions);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * 车牌号绑定/更新
     */
    public void saveCarNumber(String clientUuid, String carNum){
        // Does nothing while AppFlags.enabled is false; an empty plate dispatches 201730 with -1
        // and sends nothing.
        if(!AppFlags.enabled){
            return;
        }
        if(StringUtils.isEmpty(carNum)){
            dispatchMessage(201730,-1);
            return;
        }

        String str = null;
        JSONObject dataObj = null;
        int errCode = 0;
        String url = ApiUrls.saveCarNumUrl;
        String uri = String.format(url);
        HttpRequest httpRequest = HttpRequest.post(uri);
        httpRequest.contentType("application/json");
        AuthHeaders.addAuthHeaders(httpRequest, false);
        JSONObject param = new JSONObject();
        try {
            param.put("uuid", clientUuid);
            param.put("carNum", carNum);
            httpRequest.send(param.toString());
            // errCode first holds the HTTP status only for the log line and is then overwritten
            // with the body's error_code.
            errCode = httpRequest.code();
            str = httpRequest.body();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, param.toString(), errCode, str));
            dataObj = new JSONObject(str);
            errCode = dataObj.optInt("error_code");

            // Error 1002 is passed to the account service as 201732; any exception is only logged.
            if (errCode == 0) {
                // Stores the carNum argument just saved on the server.
                Prefs.put("carnumber_save_tagstring", carNum);
            } else if (errCode == 1002) {
                AppServices.getInstance().accountService.dispatchMessage(201732, null);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Returns 1 while AppFlags.enabled is false, 0 on any error, otherwise error_info.carNumStatus
     * (0 when missing). doRemoteLive treats 0 as failure, so with the flag off remote live
     * proceeds past this check.
     */
    private int queryCarNumStatus(String clientUuid, String carNum) {
        if(!AppFlags.enabled){
            return 1;
        }
        if(carNum==null){
            carNum = "";
        }
        String str = null;
        JSONObject dataObj = null;
        int resultCode = 0;
        String url = ApiUrls.carNumStatusUrl;
        String uri = String.format(url);
        HttpRequest httpRequest = HttpRequest.post(uri);
        httpRequest.contentType("application/json");
        AuthHeaders.addAuthHeaders(httpRequest, false);
        JSONObject param = new JSONObject();
        try {
            param.put("uuid", clientUuid);
            param.put("carNum", carNum);
            httpRequest.send(param.toString());
            resultCode = httpRequest.code();
            str = httpRequest.body();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, param.toString(), resultCode, str));
            dataObj = new JSONObject(str);
            if (dataObj.optInt("error_code") != 0) {
                return 0;
            }
            return dataObj.optJSONObject("error_info").optInt("carNumStatus");
        } catch (Exception e) {
            VLog.e(TAG, e);
            return 0;
        }
    }

    /*---------------------------厂商平台接口 START----------------------------------*/

    //获取视频地址
    public String getPlayUrl(String uuid){
        // error_info is read as a string and parsed again to reach playUrl. Any failure returns an
        // empty string, and server errors and bad JSON go through ServerUtils.parseErrorCode.
        ApiResult<String> result = vodApi.getCloudInfo(uuid);
        if (result.code == 0) {
            try {
                JSONObject dataObj = new JSONObject(result.value);
                if (dataObj.optInt("error_code") == 0) {
                    String errorInfo = dataObj.optString("error_info");
                    JSONObject errorObj = new JSONObject(errorInfo);
                    return errorObj.optString("playUrl");
                }else{
                    ServerUtils.parseErrorCode(result.value);
                }
            } catch (JSONException e) {
                ServerUtils.parseErrorCode(result.value);
                VLog.e(TAG, e);
            }
        }
        return "";
    }

    /**
     * A value of 1 in isShare or isPublic means true. Returns the transport code; a parse failure
     * leaves both flags as they were.
     */
    public int queryShareState(VodDevice vdev){
        ApiResult<String> result = vodApi.getCameraState(vdev.devUuid);
        if (result.code == 0) {
            try {
                JSONObject dataObj = new JSONObject(result.value);
                boolean isShare = dataObj.optInt("isShare") == 1;//是否共享
                boolean isPublic = dataObj.optInt("isPublic") == 1;//是否公开
                vdev.isShared = isShare;
                vdev.isPublic = isPublic;
            } catch (JSONException e) {
                VLog.e(TAG, e);
            }
        }
        return result.code;
    }

    /**
     * Looked up by the device cid, not the uuid. Returns the count itself rather than a status
     * code, so a failed request returns the previously stored value.
     */
    public int queryWatchedTotal(VodDevice vdev){
        ApiResult<String> result = vodApi.getPublicInfo(vdev.deviceCId);
        if (result.code == 0) {
            try {
                JSONObject dataObj = new JSONObject(result.value);
                vdev.shareInfo.watchedTotalNum = dataObj.optInt("totalWatcher");
            } catch (JSONException e) {
                VLog.e(TAG, e);
            }
        }
        return vdev.shareInfo.watchedTotalNum;
    }

    /**
     * Sends every local device uuid but reads only the entry of the manager's first device.
     * Returns 1 when its status is 1, 2 for any other status, 302 if interrupted once that entry
     * is found, and -1 on error, an empty device list or a missing entry.
     */
    private int queryRemoteLiveStatus(){
        String str = null;
        JSONObject dataObj = null;
        int errCode = 0;
        String url = ApiUrls.onlineCheckUrl;
        HttpRequest httpRequest = HttpRequest.post(url);
        httpRequest.contentType("application/json");
        AuthHeaders.addAuthHeaders(httpRequest, false);
        JSONObject param = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            for (Device dev : AppServices.getInstance().deviceManager.getDevices()) {
                ids.put(dev.devUuid);
            }
            param.put("clientIds", ids);
            httpRequest.send(param.toString());
            errCode = httpRequest.code();
            str = httpRequest.body();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s", url, param.toString(), "  rbody:" + str + "  rcode:" + errCode));
            dataObj = new JSONObject(str);
            errCode = dataObj.optInt("error_code");
            if (errCode == 0) {
                // The empty-list check comes after the request, so the request is still sent with
                // an empty clientIds array.
                if (AppServices.getInstance().deviceManager.getDevices().isEmpty()) {
                    return -1;//设备列表为空
                }
                JSONArray info = dataObj.optJSONObject("error_info").optJSONArray("result");
                for (int i = 0; i < info.length(); i++) {
                    JSONObject obj = (JSONObject) info.get(i);
                    if (AppServices.getInstance().deviceManager.getDevices().get(0).devUuid.equals(obj.optString("clientId"))) {
                        if (interrupted) {
                            return 302;
                        }
                        if (obj.optInt("status") == 1) {
                            return 1;
                        }else{
                            return 2;
                        }
                    }
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return -1;
    }

    /**
     * Runs the sync on the thread pool so the message callback returns at once.
     */
    public void onInternetConnected() {
        syncLocalToServer(true);
    }

    /**
     * Returns 0 only when error_code is 0 and -1 otherwise; a null id throws while unboxing, which
     * the catch also turns into -1.
     */
    public int deleteRemoteEvents(List<Integer> ids){
        String str = null;
        JSONObject dataObj = null;
        int resultCode = 0;
        int errCode = 0;
        String url = ApiUrls.deleteEventsUrl;
        String uri = String.format(url);
        HttpRequest httpRequest = HttpRequest.post(uri);
        httpRequest.contentType("application/json");
        AuthHeaders.addAuthHeaders(httpRequest, false);
        JSONObject param = new JSONObject();
        try {
            JSONArray idsArray = new JSONArray();
            for (int cid : ids) {
                idsArray.put(cid);
            }
            param.put("ids", idsArray);
            httpRequest.send(param.toString());
            resultCode = httpRequest.code();
            str = httpRequest.body();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, param.toString(), resultCode, str));
            dataObj = new JSONObject(str);
            errCode = dataObj.optInt("error_code");
            if (errCode == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return -1;
        }
    }

    /**
     * 获取 MQTT 服务地址与账号并连接
     */
    public int connectCloud(boolean unAwaken){
        // Drops the current MQTT connection first, then asks the cloud for a broker and its
        // credentials.
        disconnectMqtt();
        String str = null;
        JSONObject dataObj = null;
        int resultCode = 0;
        int errCode = 0;
        String url = ApiUrls.cloudServerUrl;
        HttpRequest httpRequest = HttpRequest.post(url);
        httpRequest.contentType("application/json");
        AuthHeaders.addAuthHeaders(httpRequest, false);
        JSONObject param = new JSONObject();
        try {
            param.put("serverType", 1);
            param.put("envType","1");
            httpRequest.send(param.toString());
            resultCode = httpRequest.code();
            str = httpRequest.body();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s", url, param.toString(), "  rcode:" + resultCode));
            dataObj = new JSONObject(str);
            errCode = dataObj.optInt("error_code");
            if (errCode != 0) {
                return -1;
            }
            JSONObject errorInfo = dataObj.optJSONObject("error_info");
            str = errorInfo.optString("ip");
            String tcpPort=errorInfo.optString("tcpPort");
            String userName=errorInfo.optString("username");
            String password=errorInfo.optString("password");
            // Checked after fetching the broker details but before connecting, so an interrupted
            // session does not open a new connection.
            if (interrupted) {
                return 307;
            }
            startCloudService(userName,password,"tcp://"+str+":"+tcpPort,unAwaken);
        } catch (Exception e) {
            VLog.e(TAG, e);
            return -1;
        }
        // Returns 0 even when the MQTT connection could not be made. A non-zero error_code or a
        // failed request (-1) and an interruption (307) are reported.
        return 0;
    }

    /*---------------------------厂商平台接口 END----------------------------------*/

    @Override
    public boolean msgArrival(int msgType, Object arg) {
        // Internet connected starts an asynchronous sync; a device added while a user is logged in
        // queues an operation of type 2, which the next sync uploads. saveLocalOpt's equals check
        // keeps repeated messages for the same device from queueing twice. Always returns false.
        switch (msgType) {
            case MsgIds.PHONE_INTERNET_CONNECTED:
                VLog.d(TAG,"GlobalMsgID.PHONE_INTERNET_CONNECTED:");
                onInternetConnected();
                break;
            case MsgIds.DEVICE_ADD_GET_ALL_INFO:
                VLog.d(TAG," GlobalMsgID.DEVICE_ADD_GET_ALL_INFO:");
                User cu = AppServices.getInstance().accountService.getCurrentUser();
                if(cu!=null && cu.isLogon){
                    Device dev = (Device)arg;
                    VLog.d(TAG," GlobalMsgID.DEVICE_ADD_GET_ALL_INFO:"+"dev:"+dev.toString());
                    LocalSaveUserOptBean localSaveUserOptBean = new LocalSaveUserOptBean(cu.serverUserId,dev.devUuid,2,false);
                    saveLocalOpt(localSaveUserOptBean);
                }
                break;
            default:
                break;
        }
        return false;
    }

    public boolean statusUpdated;
    /** 本地缓存的远程设备 */
    private List<VodDevice> devices;
    /** TBOX 唤醒结果 */
    public boolean wokenUp=false;

    /**
     * Returns null for an empty id. Otherwise returns the cloud half of the first of the app's
     * devices whose cid matches (the devices list above is never filled).
     */
    public VodDevice findDeviceByCid(String deviceCID) {
        if (StringUtils.isEmpty(deviceCID)) {
            return null;
        }
        for(Device device : AppServices.getInstance().deviceManager.getDevices()){
            VodDevice dev = device.vodDevice;
            // deviceCID is known to be non-empty here, so a VodDevice whose deviceCId is null
            // simply does not match.
            if(deviceCID.equals(dev.deviceCId)){
                return dev;
            }
        }
        return null;
    }

    /**
     * 向设备发送指令
     */
    public int sendCommand(VodDevice dev, String msg) {
        // The message's cid is set to the device uuid, and the publish code (0 or -1) is returned.
        VallafenMsg sendMsg = new VallafenMsg(msg);
        sendMsg.cid = dev.devUuid;
        ApiResult<String> result = publishToDevice(dev, sendMsg.getSendMsg());
        return result.code;
    }

    /**
     * Publishes at QoS 2 on a freshly randomised topic; -1 when the topic cannot be built.
     */
    public ApiResult<String> publishToDevice(VodDevice vodDevice, String msg) {
        String topic =buildRandomTopic(vodDevice);
        int code = 0;
        if (!StringUtils.isEmpty(topic)) {
            code = publishMessage(topic, msg,2);
        } else {
            code = -1;
        }
        return new ApiResult<>(null, code);
    }

    /**
     * 生成发往设备的 Topic，末尾附加随机数
     */
    private String buildRandomTopic(VodDevice vodDevice){
        String dstClientId =vodDevice.devUuid;//获取 Topic 目标设备的 ClientId
        String orgClientId = AppServices.getInstance().phoneManager.getDeviceId();
        if (StringUtils.isEmpty(dstClientId) || StringUtils.isEmpty(orgClientId)) {
            VLog.e(TAG,"getPoint2PointTopic dstClientId is empty or orgClientId is empty, return null.");
            return null;
        }

        // The suffix is a value from 0 to 999999, so "abc", "p1" and 42 give "0/abc/p1/42/", with
        // a trailing slash unlike buildDstTopic.
        String topic = "0" + "/" + dstClientId + "/" + orgClientId + "/" + String.valueOf(new Random().nextInt(1000000)) + "/";

        return topic;
    }

    /**
     * Delegates the download to vodApi, which reports through listener.
     */
    public void requestWithCallback(String url, String filePath,DownloadListener listener) {
        vodApi.downloadFile(url, filePath,listener);
    }

    /**
     * 连接云服务并等待设备唤醒
     */
    private int waitForWakeUp() {
        // Any non-zero connectCloud result (-1 or 307) is returned unchanged; after that this
        // returns 0 whether or not the device woke, so callers check wokenUp themselves.
        int resultCode = 0;
        resultCode = connectCloud(true);
        if (resultCode != 0) {//启动云服务失败
            return resultCode;
        }
        // Without a connection yet it pauses 100 ms once before polling starts.
        if(!isConnected())
            SystemClock.sleep(100);
        int maxTimeMark =15000;
        // mark runs 0, 500, ..., 15000, which is 31 passes of 500 ms, about 15.5 seconds. Each
        // pass asks the first device for its online status when connected, sleeps, returns 302 if
        // interrupted, and stops early once wokenUp is set.
        for (int mark = 0; mark <= maxTimeMark; mark+=500) {//15秒内等待TBOX响应远程连接
            if (isConnected()) {
                getOnlineStatus(AppServices.getInstance().deviceManager.getDevices().get(0).vodDevice);
            }
            SystemClock.sleep(500);
            if (interrupted) {
                return 302;//"远程回看被中断"
            }
            if (AppServices.getInstance().vodManager.wokenUp) {//接收到TBOX唤醒信道，停止等待
                AppServices.getInstance().phoneManager.dispatchMessage(2162690,null);
                break;
            }
        }
        return 0;
    }

    /**
     * Publishes a getOnlineStatus command and returns the publish code.
     */
    public int getOnlineStatus(VodDevice vodDevice) {
        VallafenMsg sendMsg = new VallafenMsg("getOnlineStatus");
        ApiResult<String> result = publishToDevice(vodDevice, sendMsg.getSendMsg());
        return result.code;
    }

    /**
     * Order: empty device list gives -1; plate status 0 gives -100; wokenUp is reset; an interrupt
     * gives 301; then the cloud online check decides the path. Status 1 waits for an MQTT wake-up;
     * status 2 goes straight to the wake-up callback; any other result is returned. Status 2
     * without interruption registers the callback and returns 2.
     */
    public int doRemoteLive() {
        VLog.v(TAG, "doRemoteLive");
        int resultCode = 0;
        if (AppServices.getInstance().deviceManager.getDevices().isEmpty()) {
            return -1;//设备列表为空
        }
        resultCode = queryCarNumStatus(AppServices.getInstance().deviceManager.getDevices().get(0).devUuid,carNumber);
        if(resultCode == 0){return -100;}

        AppServices.getInstance().vodManager.wokenUp=false;

        if (interrupted) {
            return 301;//"远程回看被中断"
        }

        resultCode = queryRemoteLiveStatus();
        if (resultCode == 1) {//TBOX在线，走MQTT通信
            resultCode = waitForWakeUp();
            // -1 means no broker could be obtained; a woken device means the MQTT path is ready
            // and 0 is returned. Otherwise it falls through to the callback path, returning 0
            // after registering it.
            if (resultCode == -1 || AppServices.getInstance().vodManager.wokenUp) {
                return resultCode;
            }
            VLog.v(TAG, "MQTT不在线,去TBOX唤醒 status==1");
            if (interrupted) {
                return 303;
            }
        } else if (resultCode == 2) {
            VLog.v(TAG, "MQTT不在线,去TBOX唤醒 status==0");
            if (interrupted) {//判断是否中断远程回看操作
                return 305;
            }
        }else{
            return resultCode;
        }

        registerWakeUpCallback();
        return resultCode;
    }

    /**
     * Register call-back interface which is used for mqtt wake-up strategy.<br>
     */
    private void registerWakeUpCallback() {
        // Installs the wake-up callback on the RemotePlayCall singleton. Success sets wokenUp and
        // reconnects with the awaken subscription; failure dispatches 2162691; once interrupted
        // the result is ignored. When the singleton's second callback field is set it is invoked
        // immediately after registration.
        RemotePlayCall.getInstance().setSelectRemotePlayCallBack(new RemotePlayCall.SelectRemotePlayCallBack() {
            @Override
            public void onResult(boolean isSuccess) {
                VLog.i(TAG, "jacWakeUpTheDevice:" + isSuccess);
                if (interrupted) {
                    VLog.v(TAG, "remotePriview:305");
                    return;
                }
                if (isSuccess) {//唤醒成功，连接云服务
                    AppServices.getInstance().vodManager.wokenUp=true;
                    connectCloud(false);
                } else {//唤醒失败
                    AppServices.getInstance().phoneManager.dispatchMessage(2162691,null);
                }
            }
        });
        if(RemotePlayCall.getInstance().mDDPaiSDKSelectRemotePlayCallBack!=null){
            RemotePlayCall.getInstance().mDDPaiSDKSelectRemotePlayCallBack.callback();
        }
    }

    /**
     * With MQTT connected the reply goes first to the device found by cid and then, if that
     * succeeded, to the caller named in fname. Without MQTT it is sent over the local link only
     * when the current device is connected and has the same cid; otherwise -1.
     */
    public int replyCall(CallRequestMsg rmsg, boolean accept) {
        rmsg.action=accept?"accept":"rejuct";
        int	code=0;
        if(connected) {
            code = publishToDevice(findDeviceByCid(rmsg.cid), rmsg.getSendMsg()).code;
            if(code!=0){
                return code;
            }
            code = sendToUser(rmsg.fname, AppServices.getInstance().phoneManager.getDeviceId(),rmsg.getSendMsg()).code;
        }else{
            Device device =AppServices.getInstance().deviceManager.getCurrentDevice();
            if(device!=null && device.isConnected && rmsg.cid.equals((device.vodDevice.deviceCId))){
                code = AppServices.getInstance().deviceManager.sendCallRequest(device,rmsg.toString()).faultNo;
            }else{
                return -1;
            }
        }
        return code;
    }

    /**
     * With MQTT connected, a stop only sets the camera config to private and returns -1 without
     * sending anything, and a start publishes startLive. Without MQTT, startLive is sent over the
     * local link when the current device is connected and has the same cid, whatever isStop is;
     * otherwise -1.
     */
    public int setLiveState(VodDevice vodDevice, boolean isStop) {
        VLog.v(TAG, "isOnline:" + connected + " isStop:" + isStop);
        if (connected) {
            if (isStop) {
                vodDevice.confInfo.setAssecceState(VodCamConfInfo.ASSECE_PRIVATE);
                return -1;
            }
            VallafenMsg sendMsg = new VallafenMsg("startLive");
            return publishToDevice(vodDevice, sendMsg.getSendMsg()).code;
        }
        Device device = AppServices.getInstance().deviceManager.getCurrentDevice();
        if (device != null && device.isConnected && vodDevice.deviceCId.equals(device.vodDevice.deviceCId)) {
            return AppServices.getInstance().deviceManager.sendCallRequest(device, new VallafenMsg("startLive").getSendMsg()).faultNo;
        }
        return -1;
    }

    /**
     * 停止直播
     */
    public int stopLive(VodDevice vodDevice) {
        // Publishes stopLive over MQTT and returns the publish code.
        VallafenMsg sendMsg = new VallafenMsg("stopLive");
        ApiResult<String> result = publishToDevice(vodDevice, sendMsg.getSendMsg());
        return result.code;
    }

    /**
     * Reads mqtt and status from the vodApi.unbindDevice response and copies the status to the
     * matching local device. isOnline needs the MQTT link up and status 1 or 3: status 3 with MQTT
     * online gives true, status 2 gives false. Returns the status, which keeps its old value when
     * the field is absent, or -1 on failure.
     */
    public int queryDevLineState(VodDevice vodDevice,String clientId) {
        if (vodDevice == null) {
            VLog.e(TAG, "queryRemoteDevLineState vodDevice == nul, return.");
            return -1;
        }
        ApiResult<String> result = vodApi.unbindDevice(clientId);
        if (result.code == 0) {
            try {
                JSONObject dataObj = new JSONObject(result.value);
                if(!dataObj.isNull("mqtt")){
                    vodDevice.mqttStatus = dataObj.getInt("mqtt");
                }
                if (!dataObj.isNull("status")) {
                    vodDevice.status = dataObj.getInt("status");
                    Device dev =AppServices.getInstance().deviceManager.findByGroup(clientId);
                    if(dev!=null){
                        dev.workingStatus = vodDevice.status;
                    }
                }
                boolean rmtStatus = vodDevice.status == 1 || vodDevice.status == 3;
                vodDevice.isOnline = vodDevice.isMqttOnline() && rmtStatus;
                dispatchMessage(17825812,null);
                return vodDevice.status;
            } catch (JSONException e) {
                VLog.e(TAG, e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns only the transport code; the body is not inspected.
     */
    public int unbindDevices(String[] clientIds){
        ApiResult<String> result = vodApi.unbindDevices(clientIds);
        return result.code;
    }

    /**
     * On a successful publish a pending callback expecting one response is registered under the
     * message's msgid; a failed publish calls onError at once.
     */
    public int startStandBy(VodDevice vodDevice, ResultListener callback, long timeoutMs) {
        VallafenMsg sendMsg = new CaptureRequestMsg("startStandBy");
        int code = publishToDevice(vodDevice, sendMsg.getSendMsg()).code;
        if (callback != null) {
            if (code == 0) {
                putPendingCallback(sendMsg.msgid, callback, timeoutMs, 1);
            } else {
                callback.onError();
            }
        }
        return code;
    }

    /** 发起截图请求 */
    public int captureImage(VodDevice vodDevice, ResultListener listener, long timeoutMs) {
        // Capture registers its callback expecting two responses, so it stays pending after the
        // first one.
        VallafenMsg sendMsg = new CaptureRequestMsg(vodDevice, "capture");
        int code = publishToDevice(vodDevice, sendMsg.getSendMsg()).code;
        if (listener != null) {
            if (code == 0) {
                putPendingCallback(sendMsg.msgid, listener, timeoutMs, 2);
            } else {
                listener.onError();
            }
        }
        return code;
    }

    /**
     * Each response raises the count and calls onError, onFinish or onSuccess. The entry is
     * removed when the count reaches the expected number: for a capture expecting 2, the first
     * response leaves it pending and the second removes it. An unknown id is ignored, but the
     * timer is still refreshed.
     */
    public synchronized void onMsgResponse(String msgId, String msg, boolean isError, boolean deleteAfterSuccess) {
        PendingRequest req = pendingRequests.get(msgId);
        VLog.d(TAG,"msgid:"+msgId+" resp:"+msg+" isError:"+isError);
        if (req != null) {
            req.receivedCount++;
            if(isError){
                req.callback.onError();
            }else if(deleteAfterSuccess){
                req.callback.onFinish();
            }else {
                req.callback.onSuccess(msg);
            }
            if (req.receivedCount >= req.expectedCount) {
                pendingRequests.remove(msgId);
            }
        }
        refreshCallbackTimer();
    }

    /**
     * A second request with the same msgid replaces the first, whose callback then never fires.
     */
    public synchronized void putPendingCallback(String msgid, ResultListener listener, long taskTimeoutMs, int expectedCount) {
        PendingRequest req = new PendingRequest(listener, taskTimeoutMs);
        req.createdAt = System.currentTimeMillis();
        req.expectedCount = expectedCount;
        pendingRequests.put(msgid, req);
        refreshCallbackTimer();
    }

    /**
     * Called only while holding the service lock, so the map and the timer are checked and changed
     * together.
     */
    private void refreshCallbackTimer() {
        if (pendingRequests.isEmpty()) {
            stopCallbackTimer();
        } else {
            startCallbackTimer();
        }
    }

    /**
     * Every second, under the service lock, requests at least timeoutMs old are removed and
     * finished with onFinish, not onError. With a 10000 ms timeout created at t, the callback
     * fires on the first tick at or after t + 10 s, so up to about a second late.
     */
    private void startCallbackTimer() {
        if (callbackTimer == null) {
            callbackTimer = new VTimer("msgCallbackHandlerTimer");
            callbackTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long current = System.currentTimeMillis();
                    synchronized (VodService.this) {
                    for(Iterator<PendingRequest> iterator = pendingRequests.values().iterator(); iterator.hasNext();){
                        PendingRequest request = iterator.next();
                        if(current-request.createdAt>=request.timeoutMs){
                            iterator.remove();
                            request.callback.onFinish();
                            // When this removal empties the map the timer cancels itself; the loop
                            // still finishes over the remaining entries.
                            refreshCallbackTimer();
                        }
                    }
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * The field is cleared so the next startCallbackTimer creates a fresh timer.
     */
    private void stopCallbackTimer() {
        if (callbackTimer != null) {
            callbackTimer.cancel();
            callbackTimer = null;
        }
    }

    /** 切换摄像头 */
    public int switchCam(VodDevice vodDevice, ResultListener listener, long timeoutMs) {
        // Registers a pending callback expecting one response, as startStandBy does.
        VallafenMsg sendMsg = new SwitchRemoteCamRequestMsg(vodDevice, "switchCam");
        int code = publishToDevice(vodDevice, sendMsg.getSendMsg()).code;
        if (listener != null) {
            if (code == 0) {
                putPendingCallback(sendMsg.msgid, listener, timeoutMs, 1);
            } else {
                listener.onError();
            }
        }
        return code;
    }

    /**
     * Returns 0 only when error_code is present and 0, and -1 when it is missing or non-zero. A
     * transport failure returns its code, and a body that cannot be parsed falls through to return
     * result.code, which is 0 there.
     */
    public int sendQosMessage(String clientId,String msgId, int initiator) {
        String remark = getPlatformTag(initiator);
        ApiResult<String> result = vodApi.reportDeviceAction(clientId,msgId, initiator, remark);
        if (result.code == 0) {
            try {
                JSONObject json = new JSONObject(result.value);
                if(json.isNull("error_code")){
                    return -1;
                }else if(json.optInt("error_code")==0){
                    return 0;
                }else{
                    return -1;
                }
            } catch (JSONException e) {
                VLog.e(TAG, e);
            }
        }
        return result.code;
    }

    /**
     * Initiator 101 and 102 pick the two PayloadBuilder results; any other initiator sends an
     * empty remark.
     */
    private String getPlatformTag(int initiator) {
        switch (initiator) {
            case 101:
                return PayloadBuilder.buildPayload();
            case 102:
                return PayloadBuilder.buildFallbackPayload();
            default:
                return "";
        }
    }

}
