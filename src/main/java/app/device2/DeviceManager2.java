/*
 * Keeps the app's camera list in memory, mirrored in DeviceDao, and runs each camera's session
 * through RemoteCommandExecutor commands. addDevice detects the type, opens a session, reads base
 * info and replaces the whole list before it connects. connectDeviceInternal requests a session
 * and authentication; onDeviceConnected then checks legality and stream capability, makes the
 * device current, and hands slower queries to a pool thread (handleConnected). Parent and child
 * cameras are linked by MAC address, and their front/back and master/slave roles are read from
 * device params and stored as "a/b" tag sets in Prefs. The device list, currentDevice and the busy
 * flags are shared by caller threads and the background runnables started here.
 */
package app.device2;

import android.content.Context;
import android.content.Intent;

import app.security.DeviceCallback;
import app.security.PlaybackListener;

import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.bz.vod.service.RemotePlayCall;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.sdk.sync.UiStatus;

import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device.DeviceMaps;
import app.device.DeviceParams;
import app.device.FileInfo;
import app.device.RemoteResStatis;
import app.device.StreamParams;
import app.device.db.DeviceDao;
import app.device3.PhoneManager;
import app.service.BaseService;
import app.service.MsgListener;
import app.service.WifiType;
import app.provider.dao.BoughtRatePlanDao;
import app.media.DeviceRecord;
import app.apn.WifiHandler;
import app.config2.DeviceSupport;
import app.update2.UpdateInfo;
import app.locale.LanguageMgr;
import app.status.StorageManager;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;
import prefs.Prefs;
import stats.CountTracker;

import app.command.CommandResult;
import app.command.JsonRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import core.MsgIds;

/**
 * 设备管理
 */
public class DeviceManager2 extends BaseService implements MsgListener {

    /**
     * Created in onRelease. Every connect downloads camera logs through it, and syncGpsAlmanac
     * passes almanac data to it.
     */
    public EquipLogManager equipLogManager;
    /**
     * Persists the device list. It is created in onRelease, so any method that touches the
     * database fails until onRelease has run.
     */
    public DeviceDao deviceDao;
    public BoughtRatePlanDao boughtRatePlanDao;
    /**
     * Assigned only through setCurrentDevice. disconnectDevice clears it when the same device goes
     * away. getConnectedDevs and findFrontDevice dereference it without a null check.
     */
    private Device currentDevice;// 当前主连接设备
    /**
     * Written by setFrontDevice, which setDeviceLocation calls, and directly by queryWifiInfo.
     */
    private Device frontDevice;// 前置设备
    /**
     * A plain ArrayList handed out live by getDevices. onRelease and createSample replace it, and
     * addDevice clears it.
     */
    private List<Device> devices;
    /**
     * Copy-on-write lists, yet each add, remove and dispatch also locks the list, so registration
     * waits while a dispatch loop runs.
     */
    private List<PlaybackListener> stateListeners;
    private List<DeviceCallback> callbacks;
    /**
     * While true, msgArrival skips reconciling the SSIDs from Wi-Fi scan results.
     */
    public boolean relationSyncPaused = false;
    /** Set while the app itself disconnects the camera (a reboot, a format): players stay open. */
    public boolean ignoreDisconnect = false;
    /**
     * Gate for loginDevice, which returns 0 at once while this is set. setBusy(true) clears it
     * immediately; setBusy(false) clears it after 5 s.
     */
    private boolean connectBusy;
    /**
     * While true, connectDevice and connectDeviceInternal return -1. setBusy's parameter has the
     * same name and hides this field, so setBusy never changes it.
     */
    public static boolean busy;
    /**
     * Three fixed slots. On disconnect they are called before the registered list, and their
     * exceptions are not caught, so a throwing slot stops the calls after it. Only the primary and
     * secondary slots also get onStop2 on a non-origin connect.
     */
    public PlaybackListener primaryListener;
    public PlaybackListener secondaryListener;
    public PlaybackListener tertiaryListener;

    /**
     * Only passes the context up. Collections, DAOs and listeners stay null until onRelease runs.
     */
    public DeviceManager2(Context ctx) {
        super(ctx);
    }

    /**
     * Builds the listener lists and DAOs and loads the devices from the database. It then
     * registers this object for three message ids, each handled in msgArrival. The first ArrayList
     * assignment is replaced by the query result two lines later.
     */
    @Override
    public void onRelease() {
        devices = new ArrayList<>();
        stateListeners = new CopyOnWriteArrayList<>();
        callbacks = new CopyOnWriteArrayList<>();
        deviceDao = new DeviceDao(context);
        boughtRatePlanDao = new BoughtRatePlanDao(context);
        devices = deviceDao.queryAll();
        equipLogManager = new EquipLogManager();
        // 事件派发机制
        AppServices.getInstance().phoneManager.addListener(131587, 1000, this);
        AppServices.getInstance().mediaScanManager.addListener(197892, 1000, this);
        LanguageMgr.getInstance().addListener(65538, this);
    }

    /**
     * Reloads the list from the database, gives it to the phone manager, sorts it by sessionId
     * (highest first) and links children to parents. Each device then gets its storage paths and
     * the current auto-download setting. AppConfig.hasFeatureDevice turns on once any device
     * supports cloud, and nothing here turns it off.
     */
    @Override
    public void createSample() {
        devices = deviceDao.queryAll();
        AppServices.getInstance().phoneManager.setEntriesDefault(devices);
        sortDevices(devices);
        associateChildren(devices);
        boolean autoDown;
        // Any exception while the configuration chain is read is logged, and auto-download then
        // counts as off for every device.
        try {
            autoDown = AppServices.getInstance().configManager.config.autoDownFileOnWifi;
        } catch (Exception e) {
            VLog.e(tag, e);
            autoDown = false;
        }
        for (Device dev : devices) {
            StorageManager.createPathsFor(dev);
            if (!AppConfig.hasFeatureDevice && dev.isSupportCloud()) {
                AppConfig.hasFeatureDevice = true;
            }
            dev.autoDown = autoDown;
        }
        VLog.v(tag, "app launch, all device set isAutoDown: " + autoDown);
    }

    /**
     * Runs the cover-file cleanup. It reads the devices list, so it depends on the list loaded
     * earlier.
     */
    @Override
    public void onStart3() {
        deleteStaleDeviceFiles();
    }

    /**
     * 添加监听器
     * <p>当设备连接、断开时分发事件给监听者</p>
     */
    public void addListener(PlaybackListener listener) {
        // A null listener is ignored. Duplicates are not checked, so adding the same listener
        // twice makes it receive each event twice.
        if (listener == null) return;
        synchronized (stateListeners) {
            stateListeners.add(listener);
        }
    }

    /**
     * 移除监听器
     * <p>当设备连接、断开时分发事件给监听者</p>
     */
    public void removeListener(PlaybackListener listener) {
        if (listener == null) return;
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    /**
     * 添加监听器
     * <p>设备回调监听器</p>
     */
    public void addListener(DeviceCallback listener) {
        // Same rules as the PlaybackListener overload: null is ignored and duplicates are kept.
        if (listener == null) return;
        synchronized (callbacks) {
            callbacks.add(listener);
        }
    }

    /**
     * 移除监听器
     * <p>设备回调监听器</p>
     */
    public void removeListener(DeviceCallback listener) {
        if (listener == null) return;
        synchronized (callbacks) {
            callbacks.remove(listener);
        }
    }

    /**
     * 批量添加设备到设备列表
     */
    public void addDevices(List<Device> devs) {
        // Appends to memory and inserts each row with no lookup for an existing bssid or uuid, so
        // the same device can appear twice.
        devices.addAll(devs);
        for (Device dev : devs) {
            deviceDao.insert(dev);
        }
    }
    /**
     * 添加或更新设备
     */
    public void addOrUpdateDevice(Device dev) {
        // Matches on devUuid plus bssid. A new device is appended and inserted. A matching device
        // that is connected is left untouched. A disconnected match is replaced only if
        // devices.indexOf finds an element equal to the incoming object under Device.equals;
        // otherwise the call changes nothing.
        Device existDev = findByGroupAndId(dev.devUuid, dev.bssid);
        if (null == existDev) {
            devices.add(dev);
            deviceDao.insertDevice(dev,true);
        } else if (!existDev.isConnected) {
            int oldIndex = devices.indexOf(dev);
            if (oldIndex != -1) {
                devices.set(oldIndex, dev);
                deviceDao.update(dev);
            }
        }
    }
    /**
     * 从设备列表去除
     */
    public void removeDevices(List<Device> devs) {
        // removeAll matches through Device.equals, while the database rows are deleted by bssid.
        devices.removeAll(devs);
        for (Device dev : devs) {
            VLog.v(tag, "deleteDevsFromDevList:" + dev.bssid);
            deviceDao.deleteByBssid(dev.bssid);
        }
    }

    /** Sorts the devices again and links children to their parents (the album reads both). */
    public void refreshDevices() {
        sortDevices(devices);
        associateChildren(devices);
    }

    /**
     * 获取所有设备列表
     */
    public List<Device> getDevices() {
        // Returns the live list, not a copy, so callers that change it change the manager's own
        // state; onDeviceConnected removes entries through its iterator.
        return devices;
    }

    /**
     * 获取当前连接的主设备
     */
    public Device getCurrentDevice() {
        return currentDevice;
    }

    /**
     * 获取当前前置设备
     */
    public Device getFrontDevice() {
        return frontDevice;
    }

    /**
     * 设置当前前置设备
     */
    public void setFrontDevice(Device dev) {
        frontDevice = dev;
    }

    /**
     * 设置当前连接的主设备
     */
    public void setCurrentDevice(Device dev) {
        // Before the field changes, the root marker is kept in step. A root device marks itself as
        // root. A leaf with a parent makes its parent point at the leaf. Passing null undoes this
        // for the previous current device. The phone manager then receives the same value, null
        // included.
        VLog.v(tag, "setCurConnectDev dev = " + (dev != null ? dev.deviceName : "null"));
        if (dev != null) {
            if (dev.hasRelation()) {
                if (dev.isRootNode()) {
                    dev.setRootDev(dev);
                } else if (dev.isLeafNode() && dev.getParentDev() != null) {
                    dev.getParentDev().setRootDev(dev);
                }
            }
        } else {
            Device curDev = currentDevice;
            if (curDev != null) {
                if (curDev.hasRelation()) {
                    if (curDev.isRootNode()) {
                        curDev.setRootDev(null);
                    } else if (curDev.isLeafNode() && curDev.getParentDev() != null) {
                        curDev.getParentDev().setRootDev(null);
                    }
                }
            }
        }
        currentDevice = dev;
        AppServices.getInstance().phoneManager.setCurrentEntry(dev);
    }

    /**
     * Does nothing unless UiStatus.needReboot is set; otherwise it broadcasts the connect result
     * as a boolean extra.
     */
    private void sendConnectBroadcast(boolean con) {
        if (UiStatus.needReboot) {
            Intent intent = new Intent("vyou_action_name_ui_process_connect_dev");
            intent.putExtra(UiStatus.connectDevExtraKey, con);
            context.sendBroadcast(intent);
        }
    }

    /**
     * 报告连接状态
     */
    public void reportConnectAction(Device dev) {
        // Nothing happens without a registered SDK event callback. The payload depends on the
        // product type: one type gets full device details, another only the MAC address, and any
        // other type sends an empty JSON object. Every payload goes out as event 16.
        if (null == RemotePlayCall.getInstance().ddPaiSDKActionEventCallBack) return;
        JSONObject play = new JSONObject();
        try {
            if (AppConfig.productType == AppConfig.ProductType.Custom_ami_app) {
                play.put("name", dev.deviceName);
                play.put("type", "0");
                play.put("brand", "SampleCam");
                play.put("model", dev.model);
                play.put("productionBatch", StringUtils.isEmpty(dev.hardwareId) ? "-" : dev.hardwareId);
                play.put("macAddress", dev.macAddr);
                // Reported as "ap" when isCameraByBssid is true, otherwise as "station".
                play.put("connectmodel", dev.isCameraByBssid() ? "ap" : "station");
            } else if (AppConfig.productType == AppConfig.ProductType.Custom_suning_app) {
                play.put("macAddress", dev.macAddr);
            }
            VLog.v(tag, "actionConnect:" + play.toString());
            RemotePlayCall.getInstance().actionEventCallBack(16, play.toString());
        } catch (JSONException e) {
            VLog.e(tag, e.toString());
        }
    }

    /**
     * Stores the value in the device's remoteFileNum field and persists it with updateNeedDownNum.
     * Only the first device with that bssid is updated. msgArrival feeds this with remoteFileNum
     * from a scanned device.
     */
    public void setBatteryLevel(String bssid, int battery) {
        for (Device dev : devices) {
            if (dev.bssid != null && dev.bssid.equals(bssid)) {
                dev.remoteFileNum = battery;
                deviceDao.updateNeedDownNum(bssid, battery);
                break;
            }
        }
    }

    /**
     * 根据ssid查找设备dev
     */
    public Device findByUid(String uid) {
        // Despite the name, matches the device's ssid and returns the first hit in list order.
        if (uid == null) return null;
        for (Device dev : devices) {
            if (dev.ssid != null && dev.ssid.equals(uid))
                return dev;
        }
        return null;
    }

    /**
     * 根据bssid查找设备dev
     */
    public Device findByBssid(String bssid) {
        if (bssid == null) return null;
        for (Device dev : devices) {
            if (dev.bssid != null && dev.bssid.equals(bssid))
                return dev;
        }
        return null;
    }

    /**
     * The uuid of the device whose bssid, trimmed as in folder names, is the given one; null if none.
     */
    public String lookupDeviceId(String trimmedBssid) {
        // Scans in list order, so when two bssids trim to the same folder name, the earlier
        // device's uuid is returned.
        for (Device dev : devices) {
            if (FileUtils.forceTrimFileName(dev.bssid).equals(trimmedBssid))
                return dev.devUuid;
        }
        return null;
    }

    /**
     * 根据群组名+id查找设备dev
     */
    public Device findByGroupAndId(String groupName, String id) {
        // Both fields must be non-null and both must match; a device with a null devUuid or bssid
        // never matches.
        for (Device dev : devices) {
            if (dev.devUuid != null && dev.bssid != null && dev.devUuid.equals(groupName) && dev.bssid.equals(id))
                return dev;
        }
        return null;
    }

    /**
     * Same lookup as lookupDeviceId, but it skips devices with a null bssid and returns null for a
     * null id.
     */
    public String findGroupByDevId(String devId) {
        if (devId == null) return null;
        for (Device dev : devices) {
            if (dev.bssid != null && devId.equals(FileUtils.forceTrimFileName(dev.bssid)))
                return dev.devUuid;
        }
        return null;
    }

    /**
     * 根据群组名查找设备dev
     */
    public Device findByGroup(String groupName) {
        // Returns the first device with that devUuid, even when several devices (such as a parent
        // and its child) share it.
        for (Device dev : devices) {
            if (dev.devUuid != null && dev.devUuid.equals(groupName))
                return dev;
        }
        return null;
    }

    /**
     * 验证设备是否有效
     */
    public boolean isDeviceValid(Device d) {
        // Only a null check; no field of the device is inspected.
        return null != d;
    }

    /**
     * Broadcasts "disconnected" before the null check, so even a null argument produces the
     * broadcast. Logout happens for a type-2 device, or when the phone's Wi-Fi still matches the
     * current device (not necessarily dev). The device and its children are then reset, the
     * current device is cleared if it is dev, and the three slots and the registered listeners are
     * notified in that order.
     */
    public void disconnectDevice(Device dev) {
        sendConnectBroadcast(false);

        if(null == dev) {
            VLog.i(tag, "the device is not exist.");
            return;
        }
        VLog.v(tag, "disconnect deviceName：" + dev.deviceName);
        // The handler may be null. The null check below then skips logout for devices other than
        // type 2.
        WifiHandler deviceWifi = AppServices.getInstance().phoneManager.statManager.wifiHandler;
        if (dev.devType != 2) {
            if (currentDevice != null && deviceWifi != null
                    && deviceWifi.checkCameraWifiMatch(currentDevice.bssid, currentDevice.ssid, currentDevice.ipAddr)) {
                logoutDevice(dev);
            }
        } else {
            logoutDevice(dev);
        }

        dev.isConnected = false;
        dev.extraFlag = 0;
        dev.params.gpsStatus = 0;
        // Each child is marked disconnected and loses hasConfig; the parent keeps its hasConfig.
        // Message 265220 is dispatched once per child with that child's parent.
        for (Device slaveDev : dev.children) {
            slaveDev.isConnected = false;
            slaveDev.extraFlag = 0;
            slaveDev.hasConfig = false;
            slaveDev.params.gpsStatus = 0;

            AppServices.getInstance().deviceManager.dispatchMessage(265220, slaveDev.getParentDev());
        }
        VLog.v(tag, "deviceDisconnected curConnectDev : " + (currentDevice != null ? currentDevice.deviceName : "null"));
        if (currentDevice != null && currentDevice.equals(dev)) {
            setCurrentDevice(null);
        }

        if (primaryListener != null) {
            primaryListener.onDeviceDisconnected(dev);
        }

        if (secondaryListener != null) {
            secondaryListener.onDeviceDisconnected(dev);
        }

        if (tertiaryListener != null) {
            tertiaryListener.onDeviceDisconnected(dev);
        }

        // An exception from a registered listener is logged and the loop continues, unlike the
        // slot calls above.
        synchronized (stateListeners) {
            for (PlaybackListener listener : stateListeners) {
                try {
                    listener.onDeviceDisconnected(dev);
                } catch (Exception e) {
                    VLog.e(tag, "============Must repair==================" + listener.getClass().getSimpleName() + " IDeviceStateListener.disconnected()\n" + dev, e);
                }
            }
        }
    }

    /**
     * Writes display_mode 0 to the camera when PhoneManager.enabledFlag is set; the command result
     * is ignored.
     */
    private void applyDisplayMode(Device dev) {
        if (PhoneManager.enabledFlag) {
            DeviceMaps setMaps = new DeviceMaps();
            setMaps.intMap.put("display_mode", 0);
            saveParams(dev, setMaps);
        }
    }

    /**
     * 连接设备接口
     */
    public int connectDevice(final Device dev, int loginLevel, boolean isOrigin) {
        // Locks on the Device object, so two connects to the same instance run one at a time,
        // while different devices can connect concurrently. The broadcast reports true only for a
        // 0 result.
        synchronized (dev) {
            AppServices.getInstance().shareTracker.recordStep("link");
            if(busy) {
                return -1;
            }
            int ret = connectDeviceInternal(dev, loginLevel, true, true, isOrigin);
            sendConnectBroadcast(ret == 0);
            return ret;
        }
    }

    /**
     * A lighter login than connectDevice. When isLogin is false, the phone's Wi-Fi must match the
     * device, otherwise it returns -1. A session failure is only logged, while an authentication
     * or base-info failure returns that fault code; in those cases, when isLogin is false, message
     * 262148 is dispatched first. The device is marked connected only on the full success path.
     */
    public int loginDevice(Device dev, int loginLevel, boolean isLogin) {
        if (!isLogin) {
            WifiHandler deviceWifi = AppServices.getInstance().phoneManager.statManager.wifiHandler;
            if (null == dev || !deviceWifi.checkCameraWifiMatch(dev.bssid, dev.ssid, dev.ipAddr)) {
                return -1;
            }
        }
        if (connectBusy) {
            return 0;
        }
        connectBusy = true;
        // Starts the 5 s timer that reopens the connectBusy gate, whatever the outcome of this
        // login.
        setBusy(false);
        dev.loginLevel = loginLevel;
        // An unknown device is handed to the live-video service and reported as success, with no
        // camera commands sent and isConnected unchanged.
        if (dev.isUnknownDevice()) {
            AppServices.getInstance().liveVideoService.onStop2(dev);
            return 0;
        }
        IOVWifiUtils.getThirdPartyWifi(dev, false);
        CommandResult callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_LOGIN_SESSION_REQ, null);
        if (callRet.faultNo != 0) {
            VLog.v(tag, "get session failed.");
        }
        callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_LOGIN_AUTH, null);
        if (callRet.faultNo != 0) {
            VLog.v(tag, "authentication dev failed.");
            if (!isLogin) {
                dispatchMessage(262148, dev);
            }
            return callRet.faultNo;
        }
        // queryAuth's result is ignored here; the device row is rewritten either way.
        if (IOVWifiUtils.isSsidStartsWithIOV(dev)) {
            queryAuth(dev);
            AppServices.getInstance().deviceManager.deviceDao.update(dev);
        }
        // A fresh status object is set before the base-info query, so old storage figures do not
        // survive a relogin.
        dev.status = new RemoteResStatis();
        int baseRet = queryBaseInfo(dev);
        if (baseRet != 0) {
            VLog.e(tag, "get device base info failed.");
            if (!isLogin) {
                dispatchMessage(262148, dev);
            }
            return baseRet;
        }
        AppServices.getInstance().liveVideoService.onStop2(dev);

        if (dev.hasRelation() && !dev.isUnknownDevice()) {
            RemoteCommandExecutor.executeCommand(dev.getFirstChild(), CameraCommand.PLAYBACK_FILE_LIST_QUERY_POST_CAM, null);
        }
        syncRecordStatus(dev);
        if (!isLogin) {
            AppServices.getInstance().mediaScanManager.onStop2(dev);
            AppServices.getInstance().updateManager.onStop2(dev);
            getWifiNetworkInfo(dev);
        }
        // Track files are queried for every model except the one named in the string.
        if (!"DDPai mix3".equals(DeviceSupport.getModelName(dev))) {
            AppServices.getInstance().trackService.queryTrackFiles();
        }
        dev.isConnected = true;

        return 0;
    }

    /**
     * isNewSession false reuses the session addDevice already opened. isNewConn false skips the
     * base-info query in onDeviceConnected. isOrigin true keeps the current device connected,
     * sends no failure message and reloads the auto-download setting. Failures store a
     * sessionState code and return the fault number. The success path waits 1 s after
     * onDeviceConnected before it returns.
     */
    public int connectDeviceInternal(Device dev, int loginLevel, boolean isNewSession, boolean isNewConn, boolean isOrigin) {
        VLog.v(tag, "connectDev" + dev);
        // Unknown devices return 0 before any field changes.
        if (dev.isUnknownDevice()) {
            return 0;
        }
        AppServices.getInstance().shareTracker.recordStep("link");
        // These fields are set and the log download starts before the early return below, so even
        // an already-connected device gets them.
        dev.needAutoReconnect = true;
        dev.loginLevel = loginLevel;
        dev.sessionState = 0;
        equipLogManager.downloadCameraLogs(dev);
        // An already-connected device at a login level above 0 returns here with no commands sent.
        // onSessionError clears isConnected first to get past this check.
        if (loginLevel > 0 && dev.isConnected) {
            return 0;
        }
        Device curDevice = getCurrentDevice();
        // A non-origin connect disconnects whichever device is current, including dev itself when
        // it is already current.
        if (curDevice != null && !isOrigin) {
            disconnectDevice(curDevice);
        }
        CommandResult callRet;
        if (isNewSession) {
            if(busy) {
                return -1;
            }
            IOVWifiUtils.getThirdPartyWifi(dev, false);
            //获取session
            callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_LOGIN_SESSION_REQ, null);
            if (callRet.faultNo != 0) {
                VLog.v(tag, "get session failed.");
                if (!isOrigin) {
                    dispatchMessage(262148, dev);
                }
                dev.sessionState = 131330;
                return callRet.faultNo;
            }
        }
        callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_LOGIN_AUTH, null);
        if (callRet.faultNo != 0) {
            // This one fault code also turns off automatic reconnection for the device.
            if (callRet.faultNo == 1996488784) {
                dev.needAutoReconnect = false;
            }
            VLog.w(tag, "auth falied.");
            if (!isOrigin) {
                dispatchMessage(262148, dev);
            }
            dev.sessionState = 131332;
            return callRet.faultNo;
        }
        // The version query's result is not checked.
        getDeviceVersion(dev);
        if (isOrigin) {
            dev.autoDown = AppServices.getInstance().configManager.config.autoDownFileOnWifi;
        }
        int ret = onDeviceConnected(dev, isNewConn, isOrigin);

        TimeUtils.sleep(1000L);
        return ret;
    }

    /**
     * 实际连接设备执行函数
     */
    private int onDeviceConnected(Device dev, boolean isNewConn, boolean isOrigin) {
        VLog.v(tag, "deviceConnected" + dev);
        if (isNewConn) {
            if (queryBaseInfo(dev) != 0) {
                VLog.e(tag, "get device:" + dev.deviceName + " base info failed.");
                dev.sessionState = 131331;
            } else if (!dev.isLegal) {
                dev.sessionState = 131841;
                return 8194;
            }
        }
        if (IOVWifiUtils.isSsidStartsWithIOV(dev)) {
            if (queryAuth(dev) != 0) {
                VLog.e(tag, "get device:" + dev.deviceName + " getDevieAuthQuery failed.");
                dev.sessionState = 131329;
                return 131329;
            }
            // getDevices returns the live list, so itr.remove drops entries from the manager's own
            // list as well as from the database.
            List<Device> devs = getDevices();
            Iterator<Device> itr = devs.iterator();
            while (itr.hasNext()) {
                Device d = itr.next();
                // With an empty thirdDeviceBssid the loop removes nothing. Otherwise every device
                // whose bssid equals it is deleted.
                if (!StringUtils.isEmpty(dev.thirdDeviceBssid)) {
                    if (d.bssid.equals(dev.thirdDeviceBssid)) {
                        VLog.v(tag, "isSsidStartsWithIOV:" + dev.thirdDeviceBssid);
                        deviceDao.deleteByBssid(d.bssid);
                        itr.remove();
                    }
                }
            }
        }
        if (!checkCapacity(dev)) {
            VLog.w(tag, "device Cap Negotiation failed.");
            if (dev.capacity != null) {
                VLog.w(tag, "" + dev.capacity.toString());
            }

            dev.sessionState = 131333;
            return 8193;
        }
        dev.lastAccessDate = System.currentTimeMillis();
        deviceDao.updateByBssid(dev);
        dev.isConnected = true;
        dev.status = new RemoteResStatis();
        // Reopens the loginDevice gate at once. A 5 s timer started earlier by loginDevice may
        // still clear it again later.
        setBusy(true);

        // The counter name is built per model: a camera whose model is M is counted as
        // cameraConnectCount_M. The name is set on the shared enum constant before it is wrapped.
        StatisticConstant.STATISTIC_COUNT_INFO  statisticCountInfo = StatisticConstant.STATISTIC_COUNT_INFO.CAMERA_CONNECT_COUNT;
        statisticCountInfo.setStatisticName("cameraConnectCount_" + dev.model);
        AppServices.getInstance().countTracker.count(new StatisticCountInfo(statisticCountInfo));

        // An origin connect leaves currentDevice and lastLogin alone and only dispatches 265220
        // with dev's parent.
        if (isOrigin) {
            dispatchMessage(265220, dev.getParentDev());
        } else {
            // After this loop only dev has lastLogin set, and getMasterDevice depends on that.
            for (Device device : devices) {
                device.lastLogin = false;
            }
            setCurrentDevice(dev);
            dev.lastLogin = true;

            if (primaryListener != null) {
                primaryListener.onStop2(dev);
            }

            if (secondaryListener != null) {
                secondaryListener.onStop2(dev);
            }
        }

        reportConnectAction(dev);
        applyDisplayMode(dev);
        loadDeviceParams(dev);
        getWifiCapacity(dev);
        // 耗时操作放到后面线程中进行
        VThreadPool.start(new VRunnable("asyn_prepare_data_thread") {
            @Override
            public void vrun() {
                AppServices.getInstance().vodManager.saveCarNumber(dev.devUuid, VodService.carNumber);
                handleConnected(dev, isOrigin);
            }
        });

        // Only for network-mode devices on non-origin connects; relation devices also refresh
        // their location and may change the top device.
        if (dev.hasNetworkMode() && !isOrigin) {
            getWifiNetworkInfo(dev);
            // 新连接的关联关系需要同步
            if (dev.hasRelation()) {
                CommandResult comRet = queryWifiInfo(dev);
                if (comRet.faultNo == 0) {
                    VLog.v(tag, "dev.params.layAside = " + dev.params.layAside);
                    // queryWifiInfo maps "forward" to 1 and "backside" to 2. Forward makes dev the
                    // top device unless it is already the root. Backside makes the first child the
                    // top device, if there is one, switching is supported, and it is not already
                    // the root.
                    if (dev.params.layAside == 1) {
                        if (!dev.getRootDevice().equals(dev)) {
                            dev.setTopDev(dev);
                        }
                    } else if (dev.params.layAside == 2) {
                        VLog.v(tag, "dev.getSlaveDev() != null : " + (dev.getFirstChild() != null) + ", dev.isSupportSwitch() = " + dev.isSupportSwitch());
                        if (dev.getFirstChild() != null && dev.isSupportSwitch() && !dev.getRootDevice().equals(dev.getFirstChild())) {
                            dev.setTopDev(dev.getFirstChild());
                        }
                    }
                }
            }
        }
        queryRearCamConnect(dev);

        return 0;
    }

    /**
     * 处理连接操作
     *
     * @Note 耗时操作放到后面线程中进行
     */
    private void handleConnected(Device dev, boolean isOrigin) {
        deviceDao.setLastLoginDevice(dev); // 更新当前默认连接设备
        queryRunTime(dev);
        AppServices.getInstance().liveVideoService.onDeviceDisconnected(dev);
        sendLogonInfo(dev);
        AppServices.getInstance().liveVideoService.onStop2(dev);
        // Equipment logs are downloaded only for the unnamed model case reported by DeviceSupport.
        if (DeviceSupport.isModelUnnamed(dev)) {
            equipLogManager.downloadEquipLogs(dev);
        }
        //同步录像状态
        syncRecordStatus(dev);
        //同步行车报告
        queryTrackInfo(dev);
        RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_MODULE_STATE, null);

        // The test date, and the GPS almanac further down, are skipped for the two model names in
        // these strings.
        if (!"DDPai miniONE".equals(DeviceSupport.getModelName(dev)) && !"DDPai mix3".equals(DeviceSupport.getModelName(dev))) {
            getTestDate(dev);
        }
        //流量统计查询
        queryNetDataInfo(dev);
        //SIM卡状态查询
        getSimCardState(dev);
        //同步sim卡状态
        setSimState(dev);
        //4G监控状态查询
        get4gStatus(dev);
        if (!"DDPai mix3".equals(DeviceSupport.getModelName(dev))) {
            refreshGpsGsensor(dev);
        }
        //sim卡流量详情
        getSimFlowInfo(dev);
        VLog.d(tag, "dev.isFirstAdded:" + dev.hasSimCard);
        // addDevice sets hasSimCard to true, so a device added through addDevice always triggers
        // this message on its first connect.
        if (dev.hasSimCard) {
            dispatchMessage(MsgIds.DEVICE_ADD_GET_ALL_INFO, dev);
        }
        // 查询停车监控事件
        CommandResult parkingEvents = queryParkingEvents(dev);
        // Events are cleared only after a successful read, and a failed clear is retried once.
        if (parkingEvents.faultNo == 0) {
            // 清除停车监控事件，失败时重试一次
            CommandResult command = clearParkingEvents(dev);
            if (command.faultNo != 0) {
                clearParkingEvents(dev);
            }
        }

        getConnectAccStatus(dev);
        if (!"DDPai miniONE".equals(DeviceSupport.getModelName(dev)) && !"DDPai mix3".equals(DeviceSupport.getModelName(dev))) {
            syncGpsAlmanac(dev);
        }
        synchronized (stateListeners) {
            // 原始连接不处理，回调业务层函数
            if (!isOrigin && dev.isConnected) {
                for (PlaybackListener listener : stateListeners) {
                    try {
                        listener.onStop2(dev);
                    } catch (Exception e) {
                        VLog.e(tag, "============Must repair==================" + listener.getClass().getSimpleName() + " IDeviceStateListener.connected()\n" + dev, e);
                    }
                }
            }
        }
        // Only a leaf device rechecks the position settings. checkDeviceIsReset needs a current
        // device, because getConnectedDevs reads its children.
        if (dev.isLeafNode()) {
            VLog.d(tag, "dev.isAssociaChildSelf():" + dev.isLeafNode() + "  checkDeviceIsReset():" + checkDeviceIsReset());
            queryWifiInfo(dev);
            if (checkDeviceIsReset()) {
                checkFrontAndRelation();
            }
        }
    }

    /**
     * Builds status statistics from a parameter JSON, treating -1000 as an absent key, and tags
     * each entry with the current device's uuid rather than that of the queried device. For
     * example, event_before_time 5 and event_after_time 10 give related-video ON with time "15".
     * Both 0 give OFF alone, and a missing key gives neither.
     */
    private void statisticDeviceSetting(JSONObject play) {
        Device dev = currentDevice;
        if (dev == null || StringUtils.isEmpty(dev.devUuid)) {
            VLog.e(tag, "statisticDeviceSetting curConnectDev == null || StringUtils.isEmpty(curConnectDev.devUuid) return");
            return;
        }
        CountTracker countTracker = AppServices.getInstance().countTracker;
        List<StatisticStatusInfo> infos = new ArrayList<>();
        String macAddress = dev.devUuid;
        String micSwitch = play.optString("mic_switch");

        if (!StringUtils.isEmpty(micSwitch)) {
            infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_RECORDING_SESSION, macAddress,
                    countTracker.parseSwitch(micSwitch)));
        }
        // Checked against the same -1000 value that the optInt defaults below use.
        int park_power_mgr = countTracker.parseInt(play, "parking_power_mgr");
        if (park_power_mgr != -1000) {
            infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_PARKING_MONITORING, macAddress,
                    park_power_mgr + ""));
        }
        int display_mode = play.optInt("display_mode", -1000);
        if (display_mode != -1000) {
            StatisticConstant.STATUS_DISPLAY_MODE status;
            // 0 maps to FULL_SCREEN, 1 to BLUE_CINEMA and any other present value to
            // NOT_SUPPORT_SETTING.
            if (0 == display_mode) {
                status = StatisticConstant.STATUS_DISPLAY_MODE.FULL_SCREEN;
            } else if (1 == display_mode) {
                status = StatisticConstant.STATUS_DISPLAY_MODE.BLUE_CINEMA;
            } else {
                status = StatisticConstant.STATUS_DISPLAY_MODE.NOT_SUPPORT_SETTING;
            }
            infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_PHOTOGRAPHY_MODE, macAddress,
                    status.value));
        }
        String switchCond = play.optString("start_sound_switch");
        if (!StringUtils.isEmpty(switchCond)) {
            infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_BOOTPROMPT_TONE, macAddress,
                    countTracker.parseSwitch(switchCond)));
        }
        switchCond = play.optString("osd_switch");
        if (!StringUtils.isEmpty(switchCond)) {
            infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_TIME_WATERMARK, macAddress,
                    countTracker.parseSwitch(switchCond)));
        }
        int before = play.optInt("event_before_time", -1000);
        int after = play.optInt("event_after_time", -1000);
        if (before != -1000 && after != -1000) {
            if (before != 0 || after != 0) {
                infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_CAMERA_RELATED_VIDEO, macAddress,
                        StatisticConstant.STATUS_ON_OFF.ON.value));
                infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_CAMERA_RELATED_TIME, macAddress,
                        (before + after) + ""));
            } else {
                infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_CAMERA_RELATED_VIDEO, macAddress,
                        StatisticConstant.STATUS_ON_OFF.OFF.value));
            }
        }

        countTracker.report(infos);
    }

    /**
     * Sorts in place by sessionId, highest first: ids 3, 7, 5 become 7, 5, 3. Collections.sort is
     * stable, so equal ids keep their order, and null elements compare equal to everything.
     */
    public static void sortDevices(List<Device> devices) {
        if (devices == null)
            return;
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device lhs, Device rhs) {
                if (lhs != null && rhs != null) {
                    if (lhs.sessionId > rhs.sessionId) {
                        return -1;
                    } else if (lhs.sessionId < rhs.sessionId) {
                        return 1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * 关联子设备至父设备
     */
    private void associateChildren(List<Device> devices) {
        for (Device dev : devices) {
            String parentMac = dev.getParentMac();
            if (null == parentMac || parentMac.isEmpty()) {
                for (Device childDev : devices) {
                    if (dev.macAddr.equals(childDev.getParentMac())) {
                        childDev.setParentDev(dev);
                        dev.addChild(childDev);
                    }
                }
            }
        }
    }

    /**
     * 检查已连接设备中是否有未设置位置关系的设备
     */
    private boolean checkDeviceIsReset() {
        List<Device> devList = getConnectedDevs();
        boolean isAllM6p = allDevicesAre("DDPai M6Plus", devList);
        VLog.i(tag, "isAllM6p:" + isAllM6p);
        if (isAllM6p) {
            for (Device dev : devList) {
                if (dev.params.layAside == 0 && dev.params.relationShip == 0) {
                    return true;
                }
            }
        } else {
            for (Device dev : devList) {
                if (dev.params.layAside == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The current device first, then its children in order, whether or not the children are
     * connected.
     */
    private List<Device> getConnectedDevs() {
        List<Device> devList = new ArrayList<Device>();
        devList.add(getCurrentDevice());
        devList.addAll(getCurrentDevice().children);
        return devList;
    }

    /**
     * Each device gets at most two reboot attempts; the loop goes on after a failure and returns
     * false if any device still failed.
     */
    private boolean rebootAll(List<Device> devList) {
        boolean allOk = true;
        for (Device dev : devList) {
            CommandResult rebootResult = rebootDevice(dev);
            if (rebootResult.faultNo != 0) {
                rebootResult = rebootDevice(dev);
            }
            if (rebootResult.faultNo != 0) {
                allOk = false;
            }
        }
        return allOk;
    }

    /**
     * 清除本地无用的设备文件
     */
    private void deleteStaleDeviceFiles() {
        File filePath = new File(StorageManager.coverDir);
        if (filePath.exists() && filePath.isDirectory()) {
            File[] fileList = filePath.listFiles();
            if (null == fileList) return;
            for (File file : fileList) {
                if (!file.isDirectory() && file.getName().startsWith("device_")) {
                    boolean findit = false;
                    for (Device dev : devices) {
                        if (file.getName() != null && file.getName().equals(FileUtils.getFileName(dev.loginPassword))) {
                            findit = true;
                            break;
                        }
                    }
                    if (!findit) file.delete();
                }
            }
        }
    }

    /***
     * 重置dev的容量信息
     * 设置dev默认码流为主码流
     */
    private StreamParams resetCapacityInfo(Device dev) {
        StreamParams cap = dev.capacity;
        cap.curStreamType = 0;
        return cap;
    }

    /*****
     * 查询设备基本信息
     *
     */
    public int queryBaseInfo(Device dev) {
        syncDateTime(dev);
        CommandResult ret = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_BASE_INFO, null);
        RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_QUERY_UPDATE_SOURCE, null);
        return ret.faultNo;

    }

    public int queryPostCamBaseInfo(Device dev) {
        CommandResult ret = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_POST_CAM_BASE_INFO, null);
        return ret.faultNo;
    }

    public CommandResult queryDeviceType(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.G_DEV_TYPE, null);
    }

    /***
     * auth query
     */
    public int queryAuth(Device dev) {
        CommandResult ret = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_AUTHQUERY, null);
        return ret.faultNo;
    }

    /**
     * 设置当前连接设备的用户名
     */
    public CommandResult setAuthUserName(Device dev, String userName) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_LOGIN_MODIFY_AUTH_USER, userName);
    }

    /**
     * 设置当前连接设备的密码
     */
    public CommandResult setAuthPassword(Device dev, String password) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_LOGIN_MODIFY_AUTH_PWD, password);
    }

    /**
     * 获取设备版本号
     */
    public CommandResult getDeviceVersion(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_VERSION, null);
    }

    public CommandResult setAutoRecord(Device dev, String onoff) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_AUTO_RECODE_SWITCH, onoff);
    }

    /**
     * 获取设备wifi的工作状态
     */
    public CommandResult getWifiCapacity(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_CAM_WIFI_CAPACITY, null);
    }

    /**
     * 查询并设置dev的码流能力，成功返回true
     */
    public boolean checkCapacity(Device dev) {
        CommandResult ret = RemoteCommandExecutor.executeCommand(dev, CameraCommand.LIVE_VIDEO_CAP_REQ, null);
        boolean success = false;
        if (ret.faultNo == 0) {
            StreamParams cap = resetCapacityInfo(dev);
            if (AppServices.getInstance().liveVideoService.setCapability(dev, cap).faultNo != 0) {
                VLog.w(tag, "set capacity failed:" + cap.toString());
            } else {
                success = true;
            }
        }
        return success;
    }

    /**
     * 查询连接的设备类型
     */
    public int detectDeviceType(Device dev) {
        int errCode = 0;
        if (AppConfig.productType == AppConfig.ProductType.Custom_DOD) {
            // DOD版本禁用查询设备类型
            errCode = -1;
        } else {
            errCode = queryDeviceType(dev).faultNo;
        }
        if (errCode != 0) {
            dev.eDogVersion = WifiType.VYOU_WIFI_NOR.vendorName;
            dev.devType = 1;
            dev.model = WifiType.VYOU_WIFI_NOR.modelName;
            dev.wifiType = WifiType.VYOU_WIFI_NOR.typeCode;
        }

        // DOD版本下其他wifi类型视为错误
        if (dev.wifiType != 1 && AppConfig.productType == AppConfig.ProductType.Custom_DOD) {
            errCode = -4097;
            return errCode;
        }

        // 查询路由状态
        if (dev.devType == 2) {
            queryRouterStatus(dev);
        }

        // Recomputed from the vendor and model strings on every return path except the -4097 one.
        dev.wifiType = WifiType.match(dev.eDogVersion, dev.model).typeCode;

        return errCode;
    }

    /**
     * 查询ACC连接状态
     */
    public CommandResult getConnectAccStatus(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_CONNECT_ACC_STATUS, null);
    }

    /**
     * 会话失效（设备不再认可当前session）时重新登录：取新session、认证，设备仍按已连接处理
     */
    public void onSessionError(Device dev, int reason, boolean force) {
        VLog.w(tag, "session error " + reason + ", login again: " + dev.deviceName);
        // Whenever the relogin fails or leaves the device disconnected, the earlier flag is put
        // back, so a failed attempt does not report a disconnect.
        boolean wasConnected = dev.isConnected;
        // Only a level above 0 makes the connect below return early for a connected device.
        if (dev.loginLevel > 0) dev.isConnected = false;
        // isOrigin true keeps the current device and sends no failure message; isNewConn false
        // skips the base-info query.
        if (connectDeviceInternal(dev, dev.loginLevel, true, false, true) != 0 || !dev.isConnected) {
            dev.isConnected = wasConnected;
        }
    }

    /**
     * The logout result is only logged. The method then recurses into each connected child, so a
     * whole connected subtree is logged out depth-first.
     */
    public void logoutDevice(Device dev) {
        CommandResult logoutResult = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_LOGOUT, null);
        if (logoutResult.faultNo != 0) {
            VLog.v(tag, "log out failed,dev:" + dev.deviceName + ", session:" + dev.session);
        } else {
            VLog.v(tag, "log out ok,dev:" + dev.deviceName + ", session:" + dev.session);
        }
        for (Device child : dev.children) {
            if (child.isConnected) {
                logoutDevice(child);
            }
        }
    }

    /**
     * 运行时间
     */
    public void queryRunTime(Device dev) {
        RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_QUERY_RUN_TIME, null);
    }

    /**
     * 行车记录统计信息
     */
    public void queryTrackInfo(Device dev) {
        // Skipped for a null device and for the model name in the string. On success, the device's
        // totalTime, totalMileage and avgSpeed fields are written to the database by bssid.
        if(dev == null){
            return;
        }
        if ("DDPai mix3".equals(DeviceSupport.getModelName(dev))) {
            return;
        }
        CommandResult commandResult = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_QUERY_TrackInfo, null);
        if (commandResult.faultNo == 0) {
            //-------------更新数据库
            deviceDao.updateTrackStats(dev.bssid, dev.totalTime, dev.totalMileage, dev.avgSpeed);
        }
    }

    /**
     * 刷新GPS、GSensor
     */
    public CommandResult refreshGpsGsensor(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.RES_GET_GPS_GSENSOR_REFRESH, null);
    }

    /**
     * 查询设备参数
     */
    public JsonRequest queryParams(Device dev, String[] paramList) {
        CommandResult callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GENERAL_QUERY_PARAM, paramList);
        JsonRequest request;
        if (callRet instanceof JsonRequest) {
            request = (JsonRequest) callRet;
        } else {
            request = new JsonRequest();
            request.cusObj = callRet.cusObj;
            request.dataStr = callRet.dataStr;
            request.device = callRet.device;
            request.faultNo = callRet.faultNo;
            request.json = new JSONObject();
        }
        final JsonRequest result = request;
        // 根据读取到的设备参数生成统计数据
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object arg) {

                JSONObject curParams = JsonUtils.unpackGeneralRes2Comm(((JsonRequest) callRet).json);
                if (curParams != null) {
                    statisticDeviceSetting(curParams);
                }
                return null;
            }

            @Override
            protected void doPost(Integer res) {

            }

        };
        return result;
    }

    /**
     * wifiType 0 reads two general parameters. record_status sets config.enabled through
     * turn2Boolean against "on", and ifcan_set_eventTime is stored in params.wifiBand. Then
     * message 264449 carries the flag. wifiType 1 uses the dedicated status command, and any other
     * type does nothing.
     */
    public void syncRecordStatus(Device dev) {
        if (dev.wifiType == 0) {
            CommandResult callRet2 = queryParams(dev, new String[]{"record_status", "ifcan_set_eventTime"});
            if (callRet2.faultNo == 0) {
                JSONObject curParams = JsonUtils.unpackGeneralRes2Comm(((JsonRequest) callRet2).json);
                dev.config.enabled = JsonUtils.turn2Boolean(curParams, "record_status", "on");
                dev.params.wifiBand = curParams.optInt("ifcan_set_eventTime");
                dispatchMessage(264449, Boolean.valueOf(dev.config.enabled));
            }
        } else if (dev.wifiType == 1) {
            RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_RECORD_STATUS_QUERY, null);
        }
    }

    /**
     * 加载设备参数
     */
    public void loadDeviceParams(Device dev) {
        // Only for wifiType 0. Each string maps by position to a number; for example,
        // image_quality "middle" becomes 1 and video_codec "h264" becomes 2. A failed query leaves
        // the params untouched.
        if (dev.wifiType == 0) {
            JsonRequest callRet = queryParams(dev, new String[]{"image_quality", "video_download_mode", "tar_download_mode", "video_codec", "record_resolution"});
            if (callRet.faultNo == 0) {
                JSONObject curParams = JsonUtils.unpackGeneralRes2Comm(callRet.json);
                DeviceParams params = dev.params;
                params.graphicQC = JsonUtils.turnString2Int(curParams, "image_quality", new String[]{"high", "middle", "low"}, new int[]{0, 1, 2});
                params.videoDownloadMode = JsonUtils.turnString2Int(curParams, "video_download_mode", new String[]{"na", "single", "cut"}, new int[]{0, 1, 2});
                params.tarDownloadMode = JsonUtils.turnString2Int(curParams, "tar_download_mode", new String[]{"na", "single", "tgz", "privateformat"}, new int[]{0, 1, 2, 3});
                params.colorMode = JsonUtils.turnString2Int(curParams, "video_codec", new String[]{"na", "h265", "h264"}, new int[]{0, 1, 2});
                params.parseParams(curParams.optString("record_resolution"));
            }
        }
    }

    /**
     * This and the next four SIM helpers return null, not a result, for models without SIM
     * support, so a caller must check for null before reading faultNo.
     */
    public CommandResult getSimCardState(Device dev) {
        if (!DeviceSupport.isSupportSimCard(dev.model)) {
            VLog.v(tag, "getSimCardState VerConstant.isSuportDataNet: false; dev.model = " + dev.model);
            return null;
        }
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_SIM_STATE, null);
    }

    public CommandResult setSimState(Device dev) {
        if (!DeviceSupport.isSupportSimCard(dev.model)) {
            return null;
        }
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_SET_SIM_STATE, null);
    }

    public CommandResult get4gStatus(Device dev) {
        if (!DeviceSupport.isSupportSimCard(dev.model)) {
            return null;
        }
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_4G_CAMERA_STATUS, null);
    }

    /**
     * sim卡流量
     */
    public CommandResult queryNetDataInfo(Device dev) {
        if (!DeviceSupport.isSupportSimCard(dev.model)) {
            return null;
        }
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_QUERY_NET_DATA_INFO, null);
    }

    public CommandResult getSimFlowInfo(Device dev) {
        if (!DeviceSupport.isSupportSimCard(dev.model)) {
            return null;
        }
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_SIM_FLOW_INFO, null);
    }

    /**
     * 停止流
     */
    public CommandResult stopVodLive(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_STOP_VOD_LIVE_ACTION, null);
    }

    public CommandResult getWifiNetworkInfo(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_WIFI_NETWORK_INFO, null);
    }

    public CommandResult queryRearCamConnect(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_REAR_CAM_CONNECT_INFO, null);
    }

    /**
     * 向设备端发送时间和日期
     */
    public void syncDateTime(Device dev) {
        RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_SET_DATE, null);
        if (RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_SET_TIME, null).faultNo != 0) {
            VLog.v(tag, "synchro time to device fail.");
        } else {
            VLog.v(tag, "synchro time to device success.");
        }
    }

    /**
     * 向设备端同步时速单位
     */
    public void syncSpeedUnit(Device dev) {
        DeviceMaps t = new DeviceMaps();
        t.intMap.put("osd_speedUnit", AppConfig.getSpeedUnit());
        if (saveParams(dev, t).faultNo != 0) {
            VLog.v(tag, "synUnit to device fail.");
        } else {
            VLog.v(tag, "synUnit to device success.");
        }
    }

    /**
     * 向设备端发送登录信息
     */
    public void sendLogonInfo(Device dev) {
        FileInfo info = dev.fileInfo;
        info.fileName = AppServices.getInstance().phoneManager.getPhoneModel();
        info.fileUrl = AppServices.getInstance().phoneManager.getDeviceId();
        info.fileTime = TimeUtils.formatFull(System.currentTimeMillis(), true);
        info.fileSize = "Unknown";
        if (RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_SEND_LOGON_INFO, info).faultNo != 0) {
            VLog.v(tag, "send logon info to device fail.");
        } else {
            VLog.v(tag, "send logon info to device success.");
        }
    }

    /**
     * 同步设备端Gps星历
     */
    private void syncGpsAlmanac(Device dev) {
        CommandResult ret = RemoteCommandExecutor.executeCommand(dev, CameraCommand.API_GetGpsStarAlmanac, null);
        if (ret.faultNo != 0) {
            VLog.v(tag, "synchro GpsStarAlmanac to device fail.");
        } else {
            if (!(ret instanceof JsonRequest)) return;
            JsonRequest req = (JsonRequest) ret;
            String maps = req.json.optString("GpsStarAlmanac");
            if (StringUtils.isEmpty(maps) || maps.toUpperCase().equals("NA")) return;
            equipLogManager.onDownloadEquipLogs(dev, maps);
            VLog.v(tag, "synchro GpsStarAlmanac to device success.");
        }
    }

    /**
     * 检测前置设备及关联关系
     */
    public void checkFrontAndRelation() {
        VLog.d(tag, "checkFrontandRelationship");
        Set<String> sets = (Set<String>) Prefs.get("associated_device_front_tagset", new HashSet<String>());

        List<Device> devs = getConnectedDevs();
        Device frontDev = findFrontDevice(devs, sets);
        if (null == frontDev) return;
        VLog.v(tag, frontDev.model + "  frontDevice.bssid:" + frontDev.bssid);
        if (allDevicesAre("DDPai M6Plus", devs)) {
            sets = (Set<String>) Prefs.get("associated_device_main_tagset", new HashSet<String>());
            Device mainDev = findFrontDevice(devs, sets);
            if (null == mainDev) return;
            if (!currentDevice.bssid.equals(mainDev.bssid)) {
                dispatchMessage(265477, (Object) null);
            }
        } else {
            VLog.d(tag, "setDeviceLocation");
            setDeviceLocation(devs, frontDev);
        }
    }

    /**
     * 查找前置设备
     */
    public Device findFrontDevice(List<Device> devs, Set<String> sets) {
        String primary2Second = DeviceManager2.this.currentDevice.bssid + "/" + DeviceManager2.this.currentDevice.children.get(0).bssid;
        String second2Primary = DeviceManager2.this.currentDevice.children.get(0).bssid + "/" + DeviceManager2.this.currentDevice.bssid;
        if (!sets.contains(primary2Second) && !sets.contains(second2Primary)) return null;
        String frontTag = primary2Second;
        if (!sets.contains(primary2Second)) {
            if (sets.contains(second2Primary)) {
                frontTag = second2Primary;
            }
        }
        String frontDevStr = frontTag.substring(0, frontTag.indexOf("/"));
        Device frontDevice = null;
        for (Device dev : devs) {
            if (dev.bssid.equals(frontDevStr)) {
                frontDevice = dev;
                break;
            }
        }
        return frontDevice;
    }

    /**
     * 设置前后位置关系
     */
    public boolean setDeviceLocation(List<Device> devs, Device frontDev) {
        if (frontDev == null || devs == null || devs.size() == 0) {
            return false;
        }
        for (Device dev : devs) {
            String location;
            if (frontDev.equals(dev)) {
                location = "forward";
            } else {
                location = "backside";
            }
            CommandResult ret = sendWifiLocation(dev, location);
            if (ret.faultNo != 0) {
                return false;
            }
        }
        setFrontDevice(frontDev);
        return true;
    }

    /**
     * Callers pass "forward" or "backside", the two values queryWifiInfo maps back to 1 and 2.
     */
    public CommandResult sendWifiLocation(Device dev, String val) {

        DeviceMaps setMaps = new DeviceMaps();
        setMaps.stringMap.put("wifi_location", val);
        return saveParams(dev, setMaps);
    }

    public CommandResult sendCallRequest(Device dev, String callMobile) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_OPR_CALLREQUEST_ACTION, callMobile);
    }

    /**
     * Tries the query at most twice. On success it stores relationship (master 1, slave 2, na 0)
     * and location (forward 1, backside 2, na 0). It then points frontDevice at dev, or at its
     * first child when dev is backside and has a child. On failure nothing changes and the failed
     * request is returned.
     */
    public JsonRequest queryWifiInfo(Device dev) {
        JsonRequest curParams = queryParams(dev, new String[]{"wifi_relationship", "wifi_location"});
        if (curParams.faultNo != 0) {
            curParams = queryParams(dev, new String[]{"wifi_relationship", "wifi_location"});
        }
        if (curParams.faultNo == 0) {
            JSONObject jParams = JsonUtils.unpackGeneralRes2Comm(curParams.json);
            dev.params.relationShip = JsonUtils.turnString2Int(jParams, "wifi_relationship",
                    new String[]{"master", "slave", "na"},
                    new int[]{1, 2, 0});
            dev.params.layAside = JsonUtils.turnString2Int(jParams, "wifi_location",
                    new String[]{"forward", "backside", "na"},
                    new int[]{1, 2, 0});
            frontDevice = dev;
            if (1 == dev.params.layAside) {
                frontDevice = dev;
            } else if (2 == dev.params.layAside) {
                if (dev.getFirstChild() != null) {
                    frontDevice = dev.getFirstChild();
                }
            }
            VLog.d(tag, "after query curFrontDev:" + frontDevice.toString());
        }
        return curParams;
    }

    /**
     * 设置主从关系
     */
    public CommandResult setWifiRelationship(Device dev, String mode) {
        DeviceMaps setMaps = new DeviceMaps();
        setMaps.stringMap.put("wifi_relationship", mode);
        return saveParams(dev, setMaps);
    }

    /**
     * 设置参数
     */
    public CommandResult saveParams(Device dev, DeviceMaps params) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GENERAL_SAVE_PARAM, params);
    }

    /**
     * 发送升级包MD5码
     */
    public CommandResult sendMd5Code(Device dev, UpdateInfo updateInfo) {
        CommandResult callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_SEND_MD5_CODE, updateInfo);
        if (callRet.faultNo != 0) {
            VLog.v(tag, "send File MD5 Code fail.");
        } else {
            VLog.v(tag, "send File MD5 Code success.");
        }
        return callRet;
    }

    /**
     * 发送分包升级文件MD5码
     */
    public CommandResult sendPartMd5Code(Device dev, UpdateInfo updateInfo) {
        CommandResult callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_SEND_MD5_CODE_FOR_DEPART, updateInfo);
        if (callRet.faultNo != 0) {
            VLog.v(tag, "send Part File MD5 Code fail.");
        } else {
            VLog.v(tag, "send Part File MD5 Code success.");
        }
        return callRet;
    }

    /**
     * 获取设备测试日期
     */
    public CommandResult getTestDate(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GET_TEST_DATE, null);
    }

    /**
     * 获取登录信息
     */
    public List<FileInfo> getLogonInfo(Device dev) {
        if (dev.fileList != null) {
            return dev.fileList;
        }
        CommandResult ret = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_GetLogonInfo, null);
        if (ret.faultNo != 0) {
            VLog.v(tag, "get logon info to device fail.");
            return null;
        }
        VLog.v(tag, "get logon info to device success.");
        List<FileInfo> files = (List<FileInfo>) ret.cusObj;
        if (files.size() > 0) {
            files.remove(0);
        }
        return files;
    }

    public CommandResult buttonMatch(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.SETTING_ButtonMatch, null);
    }

    /**
     * 添加设备入口
     */
    public int addDevice(Device dev) {
        CommandResult callRet;
        int ret;
        int errCode;
        dev.sessionState = 0;
        //检查设备类型
        ret = detectDeviceType(dev);
        // -4097 is the code detectDeviceType returns when the product type allows only wifiType 1.
        if (-4097 == ret) {
            dev.sessionState = 131842;
            return ret;
        }
        //获取session
        callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_LOGIN_SESSION_REQ, null);
        if (callRet.faultNo != 0) {
            VLog.v(tag, "get session failed.");
            dev.sessionState = 131330;
            return callRet.faultNo;
        }
        if (dev.wifiType == 1) {
            errCode = getDeviceVersion(dev).faultNo;
            RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_QUERY_UPDATE_SOURCE, null);
        } else {
            errCode = queryBaseInfo(dev);
            if (errCode != 0) {
                dev.sessionState = 131330;
                return errCode;
            }
            if (!dev.isLegal) {
                dev.sessionState = 131841;
                return 8194;
            }
        }

        // Only the wifiType 1 path can reach here with a nonzero code, since the other branch
        // already returned.
        if (errCode != 0) {
            VLog.e(tag, "get device:" + dev.deviceName + " base info failed.");
            dev.sessionState = 131331;
            return errCode;
        }
        getDeviceVersion(dev);
        //session和厂家等信息都获取完毕
        dev.isConnected = false;
        if (errCode == 0) {
            // A device without a uuid uses its bssid as the uuid.
            dev.devUuid = StringUtils.isEmpty(dev.devUuid) ? dev.bssid : dev.devUuid;
            dev.autoDown = AppServices.getInstance().configManager.config.autoDownFileOnWifi;
            for (Device d : devices) {
                deviceDao.deleteByBssid(d.bssid);
            }
            devices.clear();
            devices.add(dev);
            deviceDao.insertDevice(dev, true);
            // For this product type the bssid and the Wi-Fi password are stored under keys made of
            // the bssid plus fixed suffixes.
            if (AppConfig.productType == AppConfig.ProductType.Custom_suning_app) {
                Prefs.mainKey = dev.bssid + Prefs.mainSuffix;
                Prefs.subKey = dev.bssid + Prefs.subSuffix;
                Prefs.put(Prefs.mainKey, dev.bssid);
                Prefs.put(Prefs.subKey, dev.wifiPassword);
            }
            VLog.v(tag, "add device " + dev.ssid + ", set isAutoDown: " + dev.autoDown + " deviceList size:" + devices.size());

            dev.hasSimCard = true;
            dispatchMessage(262149, dev);
            // isNewSession false reuses the session opened above; isOrigin false makes dev the
            // current device and disconnects the old one.
            connectDeviceInternal(dev, 0, false, false, false);
        }
        return 0;
    }

    /**
     * 设备关联命令
     */
    public boolean setAssociatedDevices(List<Device> devs, Device mainDev) {
        if (mainDev == null || devs == null || devs.size() == 0) {
            return false;
        }
        for (Device dev : devs) {
            String deviceRelation;
            if (mainDev.equals(dev)) {
                deviceRelation = "master";
            } else {
                deviceRelation = "slave";
            }
            CommandResult ret = setWifiRelationship(dev, deviceRelation);
            if (ret.faultNo != 0) {
                return false;
            }
        }
        Set<String> sets = (Set<String>) Prefs.get("associated_device_main_tagset", null);
        if (null == sets) sets = new HashSet<>();
        for (Device dev : devs) {
            if (!mainDev.equals(dev)) {
                sets.remove(dev.bssid + "/" + mainDev.bssid);
                sets.add(mainDev.bssid + "/" + dev.bssid);
            }
        }
        VLog.v(tag, "sets:" + sets.toString());
        Prefs.put("associated_device_main_tagset", sets);
        return true;
    }

    /**
     * The main device is found with the same tag logic as the front device. The && chain stops at
     * the first failure, so the cameras reboot only after both location and relationship were
     * written; a missing front device makes setDeviceLocation return false at once.
     */
    public boolean checkAssociation() {
        List<Device> devs = getConnectedDevs();

        Set<String> sets = (Set<String>) Prefs.get("associated_device_front_tagset", new HashSet<String>());
        Device fDev = findFrontDevice(devs, sets);

        sets = (Set<String>) Prefs.get("associated_device_main_tagset", new HashSet<String>());
        Device mainDev = findFrontDevice(devs, sets);

        boolean ret = setDeviceLocation(devs, fDev)
                && setAssociatedDevices(devs, mainDev);
        return ret && rebootAll(devs);
    }

    /**
     * 命令失败时返回true
     */
    public boolean setSuperDownload(Device dev, boolean on) {
        CommandResult callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_SUPER_DOWNLOAD, Boolean.valueOf(on));
        return callRet.faultNo != 0;
    }

    /**
     * 支持sim卡的列表
     */
    public List<Device> getOnlineDevices() {
        List<Device> onlineDetails = new ArrayList<>();
        for (Device d : devices) {
            if (d.isSupportSim()) {
                onlineDetails.add(d);
            }
        }
        return onlineDetails;
    }

    /**
     * 格式化SD卡
     */
    public CommandResult formatSdcard(Device dev) {
        CommandResult ret = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_SDCARD_FORMAT, null);
        if (ret.faultNo == 0 && ret instanceof JsonRequest) {
            JsonRequest jRet = (JsonRequest) ret;
            int code = jRet.json.optInt("code", 0);
            if (code == 0) {
                dispatchMessage(263169, dev);
            } else if (code == 11) {
                ret.faultNo = 11;
            }
        }
        return ret;
    }

    public int queryRouterStatus(Device dev) {
        CommandResult ret = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_ROUTER_STATUS_QUERY, null);
        return ret.faultNo;
    }

    /**
     * Works on a copy, so the caller's list is not changed. It drops devices with no ssid, devices
     * that have a relation and a parent (children), and devices whose ssid ends with the fixed
     * suffix tested below.
     */
    public List<Device> filterDevices(List<Device> devices) {
        List<Device> returnDevs = new ArrayList<Device>();
        if (devices == null || devices.isEmpty()) return returnDevs;
        List<Device> srcDevices = new ArrayList<Device>();
        srcDevices.addAll(devices);
        for (Device dev : srcDevices) {
            if (StringUtils.isEmpty(dev.ssid)) continue;
            if (dev.hasRelation() && (!dev.hasRelation() || dev.getParentDev() != null)) continue; // 不显示子设备
            if (dev.ssid.endsWith("_ddp_rear")) continue;
            returnDevs.add(dev);
        }
        return returnDevs;
    }

    /**
     * 有名称且非后置设备的列表
     */
    public List<Device> getDisplayDevices() {
        ArrayList<Device> list = new ArrayList<>();
        for (Device dev : devices) {
            if (!StringUtils.isEmpty(dev.deviceName) && !StringUtils.isEmpty(dev.ssid) && !dev.ssid.endsWith("_ddp_rear")) {
                list.add(dev);
            }
        }
        return list;
    }

    /**
     * Returns dev.status in both cases, so after a failure the caller gets the previous figures.
     */
    public RemoteResStatis getStorageInfo(Device dev) {
        if (RemoteCommandExecutor.executeCommand(dev, CameraCommand.API_GetStorageInfo, null).faultNo != 0) {
            VLog.v(tag, "get device storage fail.");
        } else {
            VLog.v(tag, "get device storage success.");
        }
        return dev.status;
    }

    /**
     * Compares normalized model names; an empty list returns true.
     */
    public boolean allDevicesAre(String model, List<Device> devs) {
        for (Device dev : devs) {
            String rModel = DeviceSupport.normalizeModelName(dev.model);
            if (!model.equals(rModel)) {
                return false;
            }
        }
        return true;
    }

    public CommandResult queryParkingEvents(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_QUERY_PARKING_EVENT_LIST, null);
    }

    public CommandResult clearParkingEvents(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_CLEAR_PATKING_EVENT_LIST, null);
    }

    /**
     * The parameter hides the static busy field. true reopens the loginDevice gate at once; false
     * starts a new thread that clears it after 5 s, and each false call starts its own thread.
     */
    private void setBusy(final boolean busy) {
        if (busy) {
            connectBusy = false;
        } else {
            // 5秒后解除连接忙状态
            new VRunnable("") {
                @Override
                public void vrun() {
                    VThreadUtil.sleep(5000L);
                    connectBusy = false;
                }
            }.start();
        }
    }

    /**
     * Same command as setSuperDownload, but returns the full result with the usual faultNo
     * meaning.
     */
    public CommandResult setSuperDownloadFlag(Device dev, boolean on) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_SUPER_DOWNLOAD, Boolean.valueOf(on));
    }

    public CommandResult rebootDevice(Device dev) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_REBOOT, null);
    }

    /**
     * On success the phone manager receives message 1 with TRUE.
     */
    public CommandResult rebootWifi(Device dev){
        CommandResult callRet = RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_REBOOT_WIFI, null);
        if(callRet.faultNo==0){
            AppServices.getInstance().phoneManager.dispatchMessage(1, Boolean.TRUE);
        }
        return callRet;
    }

    public boolean releaseAssociation(Device front) {
        VLog.d(tag, "releaseAssCarmera:dev:" + front.toString());
        CommandResult ret = RemoteCommandExecutor.executeCommand(front, CameraCommand.DEV_REALEASE_ASSOCIATION_OPT, null);
        return ret.faultNo == 0;
    }

    public CommandResult setAuthUser(Device dev, String name) {
        return RemoteCommandExecutor.executeCommand(dev, CameraCommand.DEV_LOGIN_MODIFY_AUTH_USER, name);
    }

    /**
     * Handles the three message ids registered in onRelease and always returns false.
     */
    @Override
    public boolean msgArrival(int what, Object obj) {
        if (131587 == what) {
            if (!relationSyncPaused) {
                List<WifiHandler.WifiItem> results = AppServices.getInstance().phoneManager.statManager.wifiHandler.getScanResults();
                // Collects every stored device and its children in a set, which removes duplicates
                // through Device equals/hashCode.
                Set<Device> deviceSet = new HashSet<>();
                DeviceRecord oldDeviceRecord;
                for (Device dev : devices) {
                    deviceSet.add(dev); // 主设备
                    List<Device> children = dev.children; // 副设备
                    if (children != null) {
                        deviceSet.addAll(children);
                    }
                }
                for (WifiHandler.WifiItem item : results) {
                    for (Device dev : deviceSet) {
                        // For each scan item only the first device with the same bssid is
                        // examined. If that device's ssid is in the item's ssidHistory, it is left
                        // alone. Otherwise the new ssid is adopted and persisted, and the first
                        // media record for that bssid is renamed.
                        if (!item.bssid.equals(dev.bssid)) continue;

                        if (!item.ssid.equals(dev.ssid)) {
                            if (item.ssidHistory != null && item.ssidHistory.contains(dev.ssid)) {
                                break;
                            }
                            dev.ssid = item.ssid;
                            deviceDao.updateByBssid(dev);
                            List<DeviceRecord> oldDeviceRecords = AppServices.getInstance().mediaScanManager.recordDao.queryByBssid(dev.bssid);
                            if (!oldDeviceRecords.isEmpty()) {
                                oldDeviceRecord = oldDeviceRecords.get(0);
                                oldDeviceRecord.name = DeviceSupport.stripModelPrefix(dev.ssid, dev);
                                AppServices.getInstance().mediaScanManager.recordDao.update(oldDeviceRecord);
                            }

                        }
                        break;
                    }
                }
            }
        } else if (what == 197892) {
            // instanceof already rejects null; the device's remoteFileNum goes to setBatteryLevel.
            if (obj != null && obj instanceof Device) {
                Device d = (Device) obj;
                setBatteryLevel(d.bssid, d.remoteFileNum);
            }
        } else if (what == 65538) {
            // Runs on a new thread. For a device in a relation, the root and its children are
            // synced, but only the connected ones. A device without a relation is synced even when
            // not marked connected.
            new VRunnable("LANGUAGE_TIME_FORMAT_CHANGE_synDateTime2Device") {
                @Override
                public void vrun() {
                    Device curDev = DeviceManager2.this.getCurrentDevice();
                    if (curDev == null) return;
                    List<Device> devInvolve = new ArrayList<>();
                    if (curDev.hasRelation()) {
                        if (curDev.isRootNode()) {
                            devInvolve.addAll(curDev.children);
                        } else {
                            devInvolve.addAll(curDev.getParentDev().children);
                            curDev = curDev.getParentDev();
                        }
                        devInvolve.add(curDev);
                    } else {
                        DeviceManager2.this.syncDateTime(curDev);
                    }
                    for (Device dev : devInvolve) {
                        if (dev.isConnected) {
                            DeviceManager2.this.syncDateTime(dev);
                        }
                    }
                }
            }.start();
        }
        return false;
    }

    /**
     * Returns the first device with lastLogin set; only non-origin connects in onDeviceConnected
     * set that flag.
     */
    public Device getMasterDevice() {
        for (Device dev : DeviceManager2.this.getDevices()) {
            if (dev.lastLogin) {
                return dev;
            }
        }
        return null;
    }

}
