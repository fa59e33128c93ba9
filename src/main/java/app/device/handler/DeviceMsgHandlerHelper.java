/*
 * Turns JSON replies and pushed messages from connected devices into changes on Device objects and
 * their child devices. It saves those changes through the device DAO and raises alarms or posts
 * message ids so other components can react. The handle* methods take either a CommandResult,
 * acting only when it is a JsonRequest, or a Device plus a raw JSONObject. The send* methods wrap
 * a pushed JSONObject in a JsonRequest so the same handler serves both paths, while the build*
 * methods serialize a Request2 payload or device fields into the JSON string sent to a device.
 * Parent links, child lists and online state are shared mutable state on Device, and
 * handleDevOnlineChange keeps them in step as devices appear, disappear or go offline.
 */
package app.device.handler;

import alarm.Alarm;

import app.alarm.JacAlarmManager;
import app.apn.WifiHandler;
import app.config2.AppConstants;
import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import core.MsgIds;
import app.device.Device;
import app.device.DeviceMaps;
import app.device.DeviceParams;
import app.device.FileInfo;
import app.device.FileItem;
import app.device.RemoteResStatis;
import app.device2.DeviceManager2;
import app.locale.LanguageMgr;
import app.player.PlayerConst;
import app.update2.UpdateInfo;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.command.CommandResult;
import app.command.JsonRequest;
import app.command.Request2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备命令执行结果处理器 <br/>
 */
public class DeviceMsgHandlerHelper {

    /**
     * Captured once when the helper is constructed, so AppServices must already hold its device
     * manager at that point; every DAO write in this class and most of its message posts go
     * through this reference.
     */
    private DeviceManager2 deviceManager = AppServices.getInstance().deviceManager;

    /**
     * Adds the remaining directed and free traffic from the fields handleNetworkTraffic fills:
     * totalSpace and freeSpace hold total and used directed traffic, lastRecordTime and
     * lastSyncTime hold total and used free traffic. Example: 1000 total directed, 300 used, 500
     * total free, 100 used gives 700 + 400 = 1100.
     */
    private long calcSpareTraffic(Device dev) {

        return dev.params.totalSpace + dev.params.lastRecordTime - dev.params.freeSpace - dev.params.lastSyncTime;
    }

    /**
     * Brings a device's connection state in line with a reported online flag. Going online, an
     * unknown device only has its base info queried. A device without a model gets its type
     * detected first and stops there if detection returns non-zero. Any other device gets a full
     * connect with the parent's login level. Going offline only acts on a device that is currently
     * connected.
     */
    private void handleDevOnlineChange(Device dev, boolean isonline) {
        VLog.v("DeviceMsgHandlerHepler", "handleDevOnlineChange->" + dev);
        VLog.v("DeviceMsgHandlerHepler", "handleDevOnlineChange;dev.isOnLine" + dev.hasConfig + "isOnline:" + isonline);
        // The condition assigns isonline to hasConfig before testing it, so hasConfig always ends
        // up equal to the reported flag, whichever branch runs.
        if (dev.hasConfig = isonline) {
            if (dev.isUnknownDevice()) {
                // The query result decides isConnected, with 0 meaning connected; message 0x40c04
                // is posted against the parent and live video for the device is stopped, and the
                // method then returns without a full connect.
                int re = deviceManager.queryPostCamBaseInfo(dev);
                deviceManager.deviceDao.update(dev);
                dev.isConnected = re == 0 ? true : false;
                deviceManager.postMessage(0x40c04, dev.getParentDev());
                AppServices.getInstance().liveVideoService.onStop2(dev);
                return;
            } else if (dev.model == null || dev.model.isEmpty()) {
                // Detection fills in the model; the record is saved either way, but a non-zero
                // result skips the connect below.
                int re = deviceManager.detectDeviceType(dev);
                deviceManager.deviceDao.update(dev);
                if (re != 0) {
                    return;
                }
            }

            // getParentDev() is dereferenced here, so this path expects the device to have a
            // parent, as the association and rear-camera handlers set before calling in.
            deviceManager.connectDeviceInternal(dev, dev.getParentDev().loginLevel, true, true, true);
        } else {
            // A device already marked disconnected is skipped, so repeated offline reports cause
            // no extra writes or messages.
            if (dev.isConnected) {
                LogcatUtils.printStack("DeviceMsgHandlerHepler", dev.toString());
                dev.isConnected = false;
                // Streams are stopped and the disconnected state is saved before 0x40c04 is posted
                // for the parent.
                dev.stopAllStreams();
                deviceManager.deviceDao.update(dev);
                deviceManager.postMessage(0x40c04, dev.getParentDev());
                // The top device is resolved again, and 0x40001 is posted, only when the device is
                // its own top device.
                if (dev.getTopDev() == dev) {
                    dev.resolveTopDevice();
                    AppServices.getInstance().deviceManager.postMessage(0x40001, dev);
                }
            }
        }
    }

    /**
     * Puts a device back into a fresh state for error 5 in handleErrorState. Its live video is
     * released and its thumbnail cache unpaused. Its file counters are cleared when the new
     * statistics mode is on, and eDogExtra is blanked before the record is saved.
     */
    private void resetDeviceState(Device dev){
        AppServices.getInstance().liveVideoService.releaseDevice(dev);
        AppServices.getInstance().liveVideoService.getThumbCache(dev).paused = false;
        if(dev.status.isUseNewStatis){
            dev.status.items.clear();
            dev.status.playbackFileNum = 0;
            dev.status.imageNum = 0;
        }
        dev.eDogExtra = "";
        deviceManager.deviceDao.update(dev);
    }

    /**
     * 获取Wifi模式
     */
    public void handleWifiMode(CommandResult commRes) {
        // A reply that is not a JsonRequest leaves the device untouched; the same guard recurs
        // throughout this class.
        if (commRes instanceof JsonRequest) {
            // The wifi string is mapped so that sta gives 1, ap&sta gives 2 and na gives 0, and
            // the result is then saved with the device.
            JSONObject json = ((JsonRequest) commRes).json;
            ((Device) commRes.device).capacity.wifiMode = JsonUtils.turnString2Int(json, "wifi",
                new String[] { "sta", "ap&sta", "na" }, new int[] { 1, 2, 0 });
            deviceManager.deviceDao.update((Device) commRes.device);
        }
    }

    /** 处理关联设备 */
    public void handleAssociationDevices(CommandResult commRes) {
        // Matches the device's children to the list the device reports. Only a device whose own
        // relationship is master (1) and whose other array is non-empty keeps children; any other
        // report detaches them all. Each reported child is found by BSSID or created, relinked,
        // saved, and brought online or offline. Children missing from the report are then taken
        // offline and unlinked.
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            JSONObject ownDevJson = json.optJSONObject("own");
            JSONArray devArray = json.optJSONArray("other");
            Device srcDev = (Device) commRes.device;
            if(ownDevJson!=null) {
                // A missing own object leaves the stored relationship as it was, so the check
                // below falls back on the previous value.
                srcDev.params.relationShip = JsonUtils.turnString2Int(ownDevJson, "relationship",
                    new String[]{"master", "slave","na"}, new int[]{1, 2, 0});
            }
            // Slave, unknown and childless reports end here; existing children are torn down only
            // when the device is not in the relay role, so a relay's rear child made by
            // handleRearCamState survives this path.
            if (srcDev.params.relationShip != 1 || devArray == null || devArray.length() == 0) {
                if(srcDev.children.size()>0 && srcDev.role != Device.ROLE_RELAY) {
                    // A copy is iterated so that changes made while each child goes offline don't
                    // disturb the loop; children is cleared only after every child has been saved
                    // with no parent.
                    ArrayList<Device> delDevs = new ArrayList<>();
                    delDevs.addAll(srcDev.children);
                    for(Device delDev:delDevs){
                        handleDevOnlineChange(delDev,false);
                        delDev.setParentDev(null);
                        deviceManager.deviceDao.update(delDev);
                    }
                    srcDev.children.clear();
                    // The relation sync pause flag is cleared and a network-info change is posted
                    // only when children were actually removed.
                    AppServices.getInstance().deviceManager.relationSyncPaused = false;
                    deviceManager.postMessage(MsgIds.DEVICE_WIFI_NETWORK_INFO_CHANGE, commRes.device);
                }
                return;
            }

            boolean changed = false;
            List<Device> reportDevs = new ArrayList<>();
            // A null child list is replaced with an empty one, and starting from an empty list
            // always counts as a change.
            if(srcDev.children == null){
                VLog.v("DeviceMsgHandlerHepler", "rspMsg.device.associationdevList == null");
                srcDev.children = new ArrayList<>();
            }

            if(srcDev.children.size()==0){
                changed = true;
            }
            for (int i = 0; i < devArray.length(); i++) {
                // 子设备
                JSONObject infoJson = devArray.optJSONObject(i);
                // optString turns a missing field into an empty string, never null, so the device
                // fields below are always non-null strings.
                String bssid = infoJson.optString("bssid");
                String ipAddr = infoJson.optString("ip");
                String macAddr = infoJson.optString("mac");
                String ssid = infoJson.optString("ssid");
                boolean isOnline = JsonUtils.turnString2Boolean(infoJson, "status",
                    new String[] { "offline", "online" }, new boolean[] { false, true });
                int relation = JsonUtils.turnString2Int(infoJson, "relationship",
                    new String[]{"master", "slave","na"}, new int[]{1, 2, 0});
                boolean isDbExisted = false;
                // The BSSID is the identity key: a known device is reused and updated, and an
                // unknown one is created with the default brand and inserted.
                Device dev = deviceManager.findByBssid(bssid);
                if (dev == null) {
                    dev = new Device();
                    dev.deviceBrand = AppConfig.defaultBrand;
                } else {
                    isDbExisted = true;
                }
                dev.bssid = bssid;
                dev.ipAddr = ipAddr;
                dev.macAddr = macAddr;
                dev.ssid = ssid;
                dev.params.relationShip = relation;
                // The parent MAC and parent reference are set before addChild and the online
                // change, because handleDevOnlineChange reaches the parent through getParentDev.
                dev.setParentMac(srcDev.macAddr);
                dev.setParentDev(srcDev);
                reportDevs.add(dev);
                srcDev.addChild(dev);

                if (isDbExisted) {
                    deviceManager.deviceDao.update(dev);
                } else {
                    // A new device joins the manager's in-memory list as well as the database, and
                    // the list is re-sorted after each insert.
                    deviceManager.deviceDao.insert(dev);
                    deviceManager.getDevices().add(dev);
                    DeviceManager2.sortDevices(deviceManager.getDevices());
                }
                // Status online maps to true and offline to false; the flag is applied after
                // saving, so a new child is already stored before any connect attempt.
                handleDevOnlineChange(dev, isOnline);
            }
            // A count mismatch marks a change: every child not in this report goes offline and is
            // unlinked, and the list is then replaced by exactly the reported devices, in report
            // order.
            if(srcDev.children.size()!=reportDevs.size()){
                changed = true;
                ArrayList<Device> delDevs = new ArrayList<>();
                delDevs.addAll(srcDev.children);
                for(Device delDev:delDevs){
                    if(!reportDevs.contains(delDev)){
                        handleDevOnlineChange(delDev,false);
                        delDev.setParentDev(null);
                        deviceManager.deviceDao.update(delDev);
                    }
                }
                srcDev.children.clear();
                srcDev.children.addAll(reportDevs);
            }
            // The change message goes out only when the list started empty or had to be pruned;
            // refreshing the fields of the same set of children posts nothing.
            if(changed){
                deviceManager.postMessage(MsgIds.DEVICE_WIFI_NETWORK_INFO_CHANGE, commRes.device);
            }
        }
    }

    /**
     * 构造基础参数
     */
    protected String buildBaseParams() {
        // Builds the common header: local time as yyyyMMddHHmmss, the phone ID, the raw UTC offset
        // in seconds, the time format and the language tag. UTC+8 gives 28800, and the raw offset
        // leaves out daylight saving.
        long timeNow = System.currentTimeMillis();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("date", new SimpleDateFormat("yyyyMMddHHmmss").format(timeNow));
            jsonObj.put("imei", AppServices.getInstance().phoneManager.getDeviceId());
            jsonObj.put("time_zone", TimeZone.getDefault().getRawOffset() / 1000);
            jsonObj.put("format", AppConstants.getFullFormat());
            jsonObj.put("lang", LanguageMgr.getCurrentLanguageTag());
        } catch (JSONException e) {
            // When a put fails the error is only logged and the keys added so far are still
            // returned; the other builders behave the same way.
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObj.toString();
    }

    /**
     * 构造用户参数
     */
    protected String buildUserParams(Request2 req) {
        // Collects the login fields of the request's device plus the phone ID as uid; req.device
        // must be a Device for the casts to succeed.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("user", ((Device) req.device).userName);
            jsonObj.put("password", ((Device) req.device).loginName);
            jsonObj.put("level", ((Device) req.device).loginLevel);
            jsonObj.put("uid", AppServices.getInstance().phoneManager.getDeviceId());
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObj.toString();
    }

    /**
     * Packs the WifiHandler item into name and passwd keys, taking passwd from the item's
     * defaultName.
     */
    protected String buildCredentialParams(WifiHandler.WifiItem item) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("name", item.ssid);
            jsonObj.put("passwd", item.defaultName);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return jsonObj.toString();
    }

    /**
     * 发送设备应答
     */
    public void sendDeviceCommand(Device dev, JSONObject json) {
        // Wraps a pushed status message so handleCamStatus can treat it like a command reply, then
        // posts 0x1100014 to the VOD manager once the status is stored.
        JsonRequest jsonRequest = new JsonRequest();
        jsonRequest.json = json;
        jsonRequest.device = dev;
        handleCamStatus(jsonRequest);
        AppServices.getInstance().vodManager.postMessage(0x1100014, dev);
    }

    /**
     * 设备流媒体状态返回
     */
    public void handleCamStatus(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device) commRes.device;
            // The camstatues value goes into both the device's working status and its VOD status;
            // a missing camstatues gives 0, while a missing mqttstatus gives 1.
            dev.workingStatus = dev.vodDevice.status = json.optInt("camstatues");
            dev.vodDevice.mqttStatus = json.optInt("mqttstatus", 1);
            deviceManager.deviceDao.update(dev);
        }
    }

    /**
     * Error 0 posts 0x50106 with Alarm(2) and error 1 posts it with Alarm(1); any other value
     * posts nothing, and a missing error key reads as 0.
     */
    public void handleErrorCode(JSONObject json) {
        int errorCode = json.optInt("error");
        if (errorCode == 0) {
            AppServices.getInstance().alarmManager.postAlarm(0x50106, new Alarm(2));
        } else if (errorCode == 1) {
            AppServices.getInstance().alarmManager.postAlarm(0x50106, new Alarm(1));
        }

    }

    /**
     * 获取JSON命令负载
     */
    public String getJsonPayload(Request2 req) {
        // The payload must be a JSONObject, or the cast fails.
        return ((JSONObject) req.payload).toString();
    }

    /**
     * 发送sim卡插拔状态
     */
    public void sendPlugStatus(Device dev, JSONObject json) {
        // Wraps a pushed SIM plug message for handlePlugStatus, then posts 0x1100014 to the VOD
        // manager after the state is saved.
        JsonRequest jsonRequest = new JsonRequest();
        jsonRequest.json = json;
        jsonRequest.device = dev;
        handlePlugStatus(jsonRequest);
        AppServices.getInstance().vodManager.postMessage(0x1100014, dev);
    }

    /**
     *  SIM卡插拔状态
     */
    public void handlePlugStatus(CommandResult commRes){
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device) commRes.device;
            // A missing plugstatus defaults to 1.
            dev.simCardInfo.plugstatus = json.optInt("plugstatus",1);
            deviceManager.deviceDao.update(dev);
        }
    }

    /**
     * 更新设备基本信息
     */
    protected Device updateDeviceInfo(CommandResult commRes) {
        // Copies identity, version, e-dog and status fields from the reply into the device and its
        // params, then works out the SD card state and alarms. Missing string keys become empty
        // strings, except edog_model and edog_version, which fall back to fixed defaults. The
        // device is returned even when the reply is not JSON.
        Device dev = (Device) commRes.device;
        DeviceParams params = dev.params;

        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            dev.deviceName = json.optString("nickname");
            dev.model = json.optString("model");
            dev.version = json.optString("version");
            dev.connectMode = json.optInt("btnver", 1);
            dev.deviceTag = json.optString("ordernum");
            dev.legalInfo = json.optString("edog_model", "e-dog_vYou_e1");
            dev.eDogExtra = json.optString("edog_version", "v0.0.0.0");
            dev.extraFlag = json.optInt("edog_status");
            dev.hardwareId = json.optString("sn");
            // Thumbnail support is recomputed only when the reply carried a version; otherwise the
            // previous value stays.
            if(!StringUtils.isEmpty(dev.version)) {
                dev.capacity.supportThumb = DeviceFlags.checkSupport(dev);
            }
            // The MAC is replaced only by a non-empty value that differs, so a reply without
            // macaddr never blanks a known MAC.
            if (!StringUtils.isEmpty(json.optString("macaddr"))
                && !json.optString("macaddr").equals(dev.macAddr)) {
                dev.macAddr = json.optString("macaddr");
            }
            // uuid and cid are copied into the VOD device as well, so both records carry the same
            // identifiers.
            dev.devUuid = json.optString("uuid");
            dev.serialNo = json.optString("cid");
            dev.vodDevice.deviceCId = dev.serialNo;
            dev.vodDevice.devUuid = dev.devUuid;
            // Any JSON reply that reaches this point marks the device legal.
            dev.isLegal = true;

            dev.bindedPhoneFlag = json.optString("default_user");
            dev.runTime = json.optInt("totalruntime");
            if (!DeviceSupport.isHeaderMatched(dev)) {
                json.optInt("is_neeed_update", -1);
            }

            // 设备状态信息
            params.gpsStatus = json.optInt("button_battery");
            params.sdCapacity = json.optInt("sdcapacity");
            params.sdSpare = json.optInt("sdspare");
            // 码率
            params.hbBitrate = json.optInt("hbbitrate");
            params.hsBitrate = json.optInt("hsbitrate");
            params.mbBitrate = json.optInt("mbbitrate");
            params.msBitrate = json.optInt("msbitrate");
            params.lbBitrate = json.optInt("lbbitrate");
            params.lsBitrate = json.optInt("lsbitrate");

            // Capacity 0 sets state 2 and posts 0x50101. Capacity -1 sets state 3, stores 0 as the
            // capacity and posts 0x50102. A positive capacity without available storage sets state
            // 0, clears every 0x501 alarm and posts 0x50100; with storage available, nothing
            // changes here.
            if (params.sdCapacity == 0) {//无SD卡
                dev.sdcardState = 2;
                AppServices.getInstance().alarmManager.postAlarm(0x50101, new Alarm(1));
            } else if (params.sdCapacity == -1) {
                dev.sdcardState = 3;
                params.sdCapacity = 0;
                AppServices.getInstance().alarmManager.postAlarm(0x50102, new Alarm(1));
            } else {
                if (params.sdCapacity > 0
                    && !dev.isStorageAvailable()) {//存储空间不足
                    dev.sdcardState = 0;
                    AppServices.getInstance().alarmManager.removeAlarmsByType(0x501);
                    AppServices.getInstance().alarmManager.postAlarm(0x50100, true);
                }
            }
        }
        return dev;
    }

    /**
     * 构造数来源值参数
     */
    public String buildFromParams(Request2 req) {
         JSONObject json = new JSONObject();
         try {
         // The from value is always 0.
         json.put("from", 0);
         } catch (JSONException e) {
         VLog.e("DeviceMsgHandlerHepler", e.getMessage());
         }
         return json.toString();
    }

    /**
     * 处理主机或者从机
     */
    public void handleRelationship(Device dev, JSONObject json) {
        // master posts true and slave posts false with message 0x40d01.
        boolean isMaster = JsonUtils.turnString2Boolean(json, "relationship",
            new String[] { "master", "slave" }, new boolean[] { true, false });
        deviceManager.postMessage(0x40d01, isMaster);
    }

    /**
     * 构造NUM参数
     */
    public String buildNumParams(Request2 req) {
        JSONObject json = new JSONObject();
        try {
            json.put("num", 6);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    /**
     * 处理返回结果，成功时通知设备管理
     */
    public void handleRetResult(Device dev, JSONObject json) {
        // A missing ret also reads as 0, so it too triggers the Wi-Fi network info request.
        if (json.optInt("ret") == 0) {
            deviceManager.getWifiNetworkInfo(dev);
        }
    }

    /**
     * 处理ACC连接状态
     */
    public void handleAccStatus(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            // Only the exact string on under the connetc_acc_status key, spelled as here, sets
            // accConnected; any other value or a missing key clears it.
            JSONObject json = ((JsonRequest) commRes).json;
            ((Device) commRes.device).accConnected = "on".equals(json.optString("connetc_acc_status"));
        }
    }

    /**
     * 构造文件路径参数
     */
    public String buildFileParams(Request2 req) {
        JSONObject json = new JSONObject();
        try {
            // The payload must be an UpdateInfo; only the file-name part of the local path is
            // sent, together with its MD5, and buildSecondaryFileParams does the same for the part
            // file.
            UpdateInfo info = (UpdateInfo) req.payload;
            json.put("filename", FileUtils.getFileName(info.localFilePath));
            json.put("md5", info.md5Code);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    /**
     * 转发点播事件
     */
    public void handleVodEvent(Device dev, JSONObject json) {
        // The whole message is handed on as a string to the VOD manager's cloud message listener.
        AppServices.getInstance().vodManager.cloudMessageListener.handleMessage(json.toString());
    }

    /**
     * 处理设备配置信息
     */
    protected void handleDeviceConfig(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            // Delegates to applyDeviceSettings, which parses the whole reply into the device
            // label.
            applyDeviceSettings((Device) commRes.device, json);
        }
    }

    /**
     * 构造双文件路径参数
     */
    public String buildSecondaryFileParams(Request2 req) {
        JSONObject json = new JSONObject();
        try {
            UpdateInfo info = (UpdateInfo) req.payload;
            json.put("filename", FileUtils.getFileName(info.localPartFilePath));
            json.put("md5", info.md5PartCode);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    /**
     * 处理按键电量
     */
    public void handleButtonBattery(Device dev, JSONObject json) {
        // Stores the button battery level in gpsStatus, as updateDeviceInfo does, then posts
        // 0x40008.
        dev.params.gpsStatus = json.optInt("button_battery");
        deviceManager.postMessage(0x40008, dev);
    }

    /**
     * 处理事件列表
     */
    public void handleEvents(CommandResult commRes) {
        if (commRes != null && commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device) commRes.device;
            try {
                json.getJSONArray("event");
            } catch (JSONException e) {
                VLog.e("DeviceMsgHandlerHepler", e.getMessage().toString());
            }
        }
    }

    /**
     * 更新设备厂商信息
     */
    protected Device updateDeviceMfrInfo(CommandResult commRes) {
        // Missing keys become empty strings or 0 and overwrite the earlier manufacturer, type,
        // model and P2P UUID; the device is returned either way.
        Device dev = (Device) commRes.device;
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            dev.manufacturer = json.optString("mfr");
            dev.devType = json.optInt("type");
            dev.model = json.optString("model");
            dev.p2pUuid = json.optString("p2p_uuid");
        }
        return dev;
    }

    /**
     * 构造SIM卡停用参数
     */
    public String buildSimDeactivateParams(Request2 req) {
        JSONObject json = new JSONObject();
        Device dev = (Device) req.device;
        try {
            // The timestamp, in seconds, is kept in tempModifyDate so that handleSimDeactivate can
            // promote it to lastModifyDate once the device confirms; the request carries the same
            // value as a string.
            dev.simCardInfo.tempModifyDate = System.currentTimeMillis() / 1000L;
            json.put("state", "DEACTIVATED_NAME");
            json.put("date", "" + dev.simCardInfo.tempModifyDate);
            json.put("assistantflag", 4);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", e.getMessage());
        }
        return json.toString();
    }

    /**
     * 获取账号返回并进行处理
     */
    public void handleAccountResult(Device dev, JSONObject json) {
        // The login count resets whatever the result; 0x40002 carries true only when ret is 0, and
        // a missing ret reads as 0.
        boolean allow = json.optInt("ret") == 0;
        // 更改登陆次数
        dev.loginCount = 0;
        // 向上层传递结果
        deviceManager.postMessage(0x40002, allow);
    }

    /**
     * 解析P2P列表
     */
    public Object parseDeviceList(CommandResult commRes) {
        // Parses the info array into FileInfo records, reusing the file fields for device name,
        // IMEI, logon time and position. A missing info array, or a JSON failure partway through,
        // is swallowed and the entries collected so far are returned; a non-JsonRequest reply
        // gives an empty list.
        List<FileInfo> devices = new ArrayList<>(6);
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            try {
                JSONArray infoArray = json.getJSONArray("info");
                int len = infoArray.length();
                if (len <= 0) {
                    return devices;
                }
                for (int i = 0; i < len; i++) {
                    JSONObject infoJson = infoArray.getJSONObject(i);
                    FileInfo info = new FileInfo();
                    info.fileName = infoJson.optString("device_name");
                    info.fileUrl = infoJson.optString("imei");
                    info.fileTime = infoJson.optString("logon_time");
                    info.fileSize = infoJson.optString("postion");
                    devices.add(info);
                }
            } catch (Exception e) {

            }
        }

        return devices;
    }

    /**
     * 构造默认用户构造JSON字符串
     */
    public String buildDefaultUserParams(Request2 req) {

        JSONObject json = new JSONObject();
        // int_params stays empty and string_params gets a single default_user entry built from the
        // String payload.
        JSONArray intArray = new JSONArray();
        JSONArray stringArray = new JSONArray();
        try {
            stringArray.put(JsonUtils.createStringGeneralObj("default_user", (String) req.payload));
            json.put("int_params", intArray);
            json.put("string_params", stringArray);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    /**
     * 走电自动关机 处理
     */
    public void handleCameraPowerOff(Device dev, JSONObject json) {
        VLog.v("DeviceMsgHandlerHepler", "mailCameraPowerOff dev.getCurConnectDev() = " + dev.getRootDevice().deviceName + ", dev = " + dev.deviceName);
        // When the device is its own root, 0x40001 is posted and the manager disconnects it; a
        // non-root device is only marked offline through handleDevOnlineChange, which also
        // notifies its parent.
        if (dev.getRootDevice().equals(dev)) {
            deviceManager.postMessage(0x40001, dev);
            deviceManager.disconnectDevice(dev);
        } else {
            VLog.v("DeviceMsgHandlerHepler", "dev.isOnLine = " + dev.hasConfig + ", dev.isConnected = " + dev.isConnected);
            handleDevOnlineChange(dev, false);
        }
    }

    /**
     * 构造打包参数
     */
    public String buildPackedKeys(Request2 req) {
        // The payload must be a String array of keys.
        return JsonUtils.packGeneralKey((String[]) req.payload);
    }

    /**
     * 发送关联设备状态
     */
    public void sendAssociationInfo(Device dev, JSONObject json) {
        // Wraps a pushed association message so it runs through the same reconciliation as a
        // command reply.
        JsonRequest jsonRequest = new JsonRequest();
        jsonRequest.json = json;
        jsonRequest.device = dev;
        handleAssociationDevices(jsonRequest);
    }

    /**
     * 处理网络流量
     */
    public void handleNetworkTraffic(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device)commRes.device;
            // Traffic figures go into reused params fields: total and used free traffic into
            // lastRecordTime and lastSyncTime, total and used directed traffic into totalSpace and
            // freeSpace. calcSpareTraffic reads them back in the same layout.
            dev.capacity.networkType = json.optInt("nettype");
            dev.params.lastRecordTime = json.optInt("totalfreetraffic");
            dev.params.lastSyncTime = json.optInt("usedfreetraffic");
            dev.params.totalSpace = json.optInt("totaldirtraffic");
            dev.params.freeSpace = json.optInt("useddirtraffic");
            deviceManager.deviceDao.update(dev) ;
        }
    }

    /**
     * 构造系统运行时间参数
     */
    public String buildRunTimeParams(Request2 req) {
        // Requests system_run_time, the key handleRunTime reads back.
        return JsonUtils.packGeneralKey(new String[] { "system_run_time" });
    }

    /**
     * 处理电子狗状态
     */
    public void handleEdogStatus(Device dev, JSONObject json) {
        // Stores edog_status in extraFlag and posts 0x40006.
        dev.extraFlag = json.optInt("edog_status");
        deviceManager.postMessage(0x40006, dev);
    }

    /**
     * 更新设备基本信息
     */
    protected void updateDeviceBasicInfo(CommandResult commRes) {
        // Only relay-role devices are updated, and a reply without macaddr leaves the device
        // unchanged; BSSID and MAC both take the macaddr value.
        Device dev = (Device) commRes.device;
        if (dev.role != Device.ROLE_RELAY) {
            return;
        }
        DeviceParams params = dev.params;
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;

            if (StringUtils.isEmpty(json.optString("macaddr"))) {
                VLog.v("DeviceMsgHandlerHepler", "macaddr = null");
                return;
            }
            dev.deviceName = json.optString("nickname");
            dev.model = json.optString("model");
            dev.version = json.optString("version");
            dev.deviceTag = json.optString("ordernum");
            dev.bssid = dev.macAddr = json.optString("macaddr");
            dev.devUuid = json.optString("uuid");
            // 码率
            params.hbBitrate = json.optInt("hbbitrate");
            params.hsBitrate = json.optInt("hsbitrate");
            params.mbBitrate = json.optInt("mbbitrate");
            params.msBitrate = json.optInt("msbitrate");
            params.lbBitrate = json.optInt("lbbitrate");
            params.lsBitrate = json.optInt("lsbitrate");
        }
    }

    /**
     * 获取字符串负载
     */
    public String getStringPayload(Request2 req) {
        // The payload must be a String.
        return (String) req.payload;
    }

    /**
     * 保存设备配置并写入数据库
     */
    protected void applyDeviceSettings(Device dev, JSONObject json) {
        // The label parses the reply text, and updateModuleState then saves the device.
        dev.label.parse(json.toString());
        deviceManager.deviceDao.updateModuleState(dev);
    }

    /**
     * 处理录像数量
     */
    public void handleRecordNum(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device)commRes.device;
            try {
                // getInt throws when num is missing or not numeric; imageNum then keeps its old
                // value and the error is logged.
                dev.status.imageNum = json.getInt("num");
            } catch (JSONException e) {
                VLog.e("DeviceMsgHandlerHepler", e.getMessage());
            }
        }
    }

    /**
     * 构造云同步参数
     */
    public String buildCloudSyncParams(Request2 req) {
        // The FileItem fields are reused for cloud settings: fileName is the bucket, localFilePath
        // and downloadUrl hold the two keys, md5Code the sync time, fileState the zone and
        // upVersion the zone ID. handleCloudConfig maps them back the same way.
        JSONObject json = new JSONObject();
        FileItem cloud = (FileItem) req.payload;
        try {
            json.put("bucket", cloud.fileName);
            json.put("access_key", cloud.localFilePath);
            json.put("secret_access_key", cloud.downloadUrl);
            json.put("sync_time", cloud.md5Code);
            json.put("time_zone", cloud.fileState);
            json.put("time_zone_id", cloud.upVersion);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    /**
     * 发送后摄像头状态
     */
    public void sendRearCamState(Device dev, JSONObject json) {
        // Wraps a pushed rear-camera message for handleRearCamState.
        JsonRequest jsonRequest = new JsonRequest();
        jsonRequest.json = json;
        jsonRequest.device = dev;
        handleRearCamState(jsonRequest);
    }

    /**
     * 处理sim卡流量
     */
    public void handleSimTraffic(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device)commRes.device;
            try {
                // Each getter throws on a missing key, so fields are assigned in order up to the
                // first missing one and the rest keep their old values; the device is saved in
                // every case, and planStatus alone has a default, 2.
                dev.simCardInfo.dataTotalTraffic = json.getLong("totalFlow");
                dev.simCardInfo.dataUsedTraffic = json.getLong("usedFlow");
                dev.simCardInfo.dataRemainTraffic = json.getLong("remainFlow");
                dev.simCardInfo.dataUsedThisMonth = json.getDouble("usedMonth");
                dev.simCardInfo.planStatus = json.optInt("planStatus", 2);
                VLog.d("DeviceMsgHandlerHepler", "rspMsg.device.simCardParamInfo:" + dev.simCardInfo.toString());
            } catch (JSONException e) {
                VLog.e("DeviceMsgHandlerHepler", e.getMessage());
            }
            deviceManager.deviceDao.update(dev);
        }
    }

    /**
     * 构造整型与字符串数据对应
     */
    public String buildParamsMap(Request2 req) {
        JSONObject json = new JSONObject();
        JSONArray intArray = new JSONArray();
        JSONArray stringArray = new JSONArray();
        try {
            // The arrays are attached before they are filled; the object keeps the same array
            // instances, so entries added later still appear in the string. Errors are swallowed
            // without logging and whatever was built so far is returned.
            json.put("int_params", intArray);
            json.put("string_params", stringArray);
            DeviceMaps maps = (DeviceMaps) req.payload;
            for (String key : maps.intMap.keySet()) {
                intArray.put(JsonUtils.createIntGeneralObj(key, maps.intMap.get(key)));
            }
            for (String key : maps.stringMap.keySet()) {
                stringArray.put(JsonUtils.createStringGeneralObj(key, maps.stringMap.get(key)));
            }
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * 处理录像状态
     */
    public void handleRecordStatus(Device dev, JSONObject json) {
        // record_status equal to on enables the device config, and any other value disables it.
        boolean on = JsonUtils.turn2Boolean(json, "record_status", "on");
        if (on) {
            dev.config.enable();
        } else {
            dev.config.disable();
        }
    }

    /**
     * 处理获取开机时间
     */
    public void handleRunTime(CommandResult commRes) {
        // commRes must be a JsonRequest because the cast is unconditional; the general response is
        // unpacked first. Boot time is now minus the run time in seconds, so a run time of 3600
        // puts it one hour before now.
        JSONObject json = JsonUtils.unpackGeneralRes2Comm(((JsonRequest) commRes).json);

        DeviceParams params = ((Device) commRes.device).params;
        params.devRunTime = json.optInt("system_run_time");
        params.bootTime = System.currentTimeMillis() - params.devRunTime * 1000;
    }

    /**
     * 构造设备信息参数
     */
    public String buildDeviceInfoParams(Request2 req) {
        // The key mapping mirrors parseDeviceList, including the postion key as spelled.
        JSONObject json = new JSONObject();
        try {
            FileInfo info = (FileInfo) req.payload;
            json.put("device_name", info.fileName);
            json.put("imei", info.fileUrl);
            json.put("logon_time", info.fileTime);
            json.put("postion", info.fileSize);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    /**
     * 处理错误状态
     */
    public void handleErrorState(Device dev, JSONObject json) {
        // Every 0x501 alarm is cleared first. Error 7 leaves sdcardState as it was, and every
        // other value, including unknown ones, is stored.
        int error = json.optInt("error");

        // 清除原先警告
        JacAlarmManager alarmManager = AppServices.getInstance().alarmManager;
        alarmManager.removeAlarmsByType(0x501);

        // App也进行记录
        if (error != 7) {
            dev.sdcardState = error;
        }
        // Codes 2, 4, 5 and 6 apply their side effect to the device and, for a relay device with
        // children, to each child as well. Codes 1, 3, 8, 9 and 10 only post an alarm, and unknown
        // codes post nothing beyond the clearing above.
        if (error == 1) {
            alarmManager.postAlarm(0x50103, new Alarm(1));
        } else if (error == 2) {
            // Codes 2, 5, 6 and 7 clear the formatting flag.
            dev.status.isSDcardFormating = false;
            alarmManager.postAlarm(0x50101, new Alarm(1));
            AppServices.getInstance().liveVideoService.releaseDevice(dev);
            if(dev.isRelayDevice() && dev.children !=null ) {
                for (Device relayDev : dev.children) {
                    AppServices.getInstance().liveVideoService.releaseDevice(relayDev);
                }
            }
        } else if (error == 3) {
            alarmManager.postAlarm(0x50104, new Alarm(1));
        } else if (error == 4) {
            alarmManager.postAlarm(0x50100, new Alarm(2));
            AppServices.getInstance().mediaScanManager.notifyConnected(dev);
            if(dev.isRelayDevice() && dev.children !=null ) {
                for (Device relayDev : dev.children) {
                    AppServices.getInstance().mediaScanManager.notifyConnected(relayDev);
                }
            }
        }else if (error == 5) {
            dev.status.isSDcardFormating = false;
            alarmManager.postAlarm(0x50100, new Alarm(2));
            deviceManager.postMessage(0x40403, dev);
            // Message 0x40403 is posted before the device state is reset.
            resetDeviceState(dev);
            if(dev.isRelayDevice() && dev.children !=null ) {
                for (Device relayDev : dev.children) {
                    resetDeviceState(relayDev);
                }
            }
        }else if (error == 6) {
            dev.status.isSDcardFormating = false;
            deviceManager.postMessage(0x40403, dev);
            alarmManager.postAlarm(0x50105, new Alarm(1));
            AppServices.getInstance().liveVideoService.getThumbCache(dev).paused = false;
            if(dev.isRelayDevice() && dev.children !=null ) {
                for (Device relayDev : dev.children) {
                    AppServices.getInstance().liveVideoService.getThumbCache(relayDev).paused = false;
                }
            }
        }else if (error == 7) {
            dev.status.isSDcardFormating = false;
            deviceManager.postMessage(0x40402, dev);
        }else if (error == 8) {
            alarmManager.postAlarm(0x50105, new Alarm(1));
        }else if (error == 9) {
            alarmManager.postAlarm(0x50107, new Alarm(1));
        }else if (error == 10) {
            alarmManager.postAlarm(0x50108, new Alarm(1));
        }
    }

    /**
     * 处理媒体文件大小
     */
    public void handleMediaSizes(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device)commRes.device;
            try {
                // Sizes arrive in units of 1024 bytes, so a video value of 2048 becomes 2097152. A
                // missing video key skips both fields, while a missing photo key keeps the new
                // video size.
                dev.status.singleVideoSize = json.getLong("video") * 1024;
                dev.status.singleImageSize = json.getLong("photo") * 1024;
            } catch (JSONException e) {
                VLog.e("DeviceMsgHandlerHepler", e.getMessage());
            }
        }
    }

    /**
     * 构造SIM卡状态参数
     */
    public String buildSimStateParams(Request2 req) {
        JSONObject json = new JSONObject();
        Device dev = ((Device) req.device);
        try {
            // Sends the stored SIM life state, the last modify date as a string and the assistant
            // flag.
            json.put("state", dev.simCardInfo.lifeState);
            json.put("date", "" + dev.simCardInfo.lastModifyDate);
            json.put("assistantflag", dev.simCardInfo.assistantflag);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", e.getMessage());
        }
        return json.toString();
    }

    /**
     * 处理默认值返回
     */
    public void handleRetWithDefault(Device dev, JSONObject json) {
        // A ret of 0 posts 0, any other value posts -1, and a missing ret defaults to -1.
        int ret = json.optInt("ret", -1);
        deviceManager.postMessage(0x40302, ret == 0 ? 0 : -1);
    }

    /**
     * 处理统计结果
     */
    public void handleSpeedStats(CommandResult commRes) {
        // commRes must be a JsonRequest; avg_speed is multiplied by 3600, so 10 becomes 36000, and
        // applySpeedStats does the same from raw JSON.
        JSONObject json = ((JsonRequest) commRes).json;
        Device dev = (Device)commRes.device;
        dev.avgSpeed = json.optInt("avg_speed") * 3600L;
        dev.totalTime = json.optLong("total_time");
        dev.totalMileage = json.optLong("total_mileage");
        deviceManager.postMessage(0x40c01, null);
    }

    /**
     * 构造分享参数
     */
    public String buildShareParams(Request2 req) {
        // The payload must be a String; matchid is the current hour followed by the day of month,
        // two digits each.
        String identifier = (String) req.payload;
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", identifier);
            json.put("matchid", new SimpleDateFormat("HHdd").format(new Date()));
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    /**
     * 处理分享设备状态
     */
    public void handleShareStatus(Device dev, JSONObject info) {
        long time = info.optLong("livetime");
        // The share duration is taken only while it is still 0, so later messages never overwrite
        // it.
        if (dev.vodDevice.shareInfo.shareTimeDuration == 0) {
            dev.vodDevice.shareInfo.shareTimeDuration = time;
        }
        long traffic = info.optLong("livetraffic");
        // Traffic fields are refreshed and spare traffic recomputed only when live traffic
        // changed, after which 0x110003 is posted.
        if (traffic != dev.vodDevice.shareInfo.currentUsed) {
            dev.vodDevice.shareInfo.currentUsed = traffic;
            dev.params.lastSyncTime = info.optLong("usedfreetraffic");
            dev.params.freeSpace = info.optLong("useddirtraffic");
            dev.vodDevice.shareInfo.currentSpareDataFlow = calcSpareTraffic(dev);
            deviceManager.postMessage(0x110003, dev);
        }

        int status = info.optInt("livestatus");
        // A status change starts status queries at once while sharing, or stops them and clears
        // the last share state, then posts 0x110002; an unchanged status does nothing.
        if (dev.vodDevice.status != status) {
            dev.vodDevice.status = status;
            if (dev.vodDevice.isSharing()) {
                AppServices.getInstance().vodManager.startStatusQuery(dev, 0);
            } else {
                AppServices.getInstance().vodManager.stopStatusQuery(dev.vodDevice);
                dev.vodDevice.shareInfo.cleareLastState();
            }
            deviceManager.postMessage(0x110002, dev);
        }
    }

    /**
     * 处理WIFI和密码
     */
    public void handleWifiCredentials(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device)commRes.device;
            try {
                // optString never returns null, so toLowerCase does not fail on a missing bssid.
                dev.thirdSsid = json.optString("username");
                dev.thirdName = json.optString("password");
                dev.thirdDeviceBssid = json.optString("bssid").toLowerCase();
            } catch (Exception e) {
                VLog.e("DeviceMsgHandlerHepler", e);
            }
        }
    }

    /**
     * 构造开关通道
     */
    public String buildSwitchParams(Request2 req) {
        JSONObject json = new JSONObject();
        try {
            // The payload must be a Boolean: true sends on and false sends off.
            json.put("switch", ((boolean) req.payload) ? "on" : "off");
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    /**
     * 处理平均速度
     */
    public void applySpeedStats(Device dev, JSONObject json) {
        dev.avgSpeed = json.optInt("avg_speed") * 3600L;
        dev.totalTime = json.optLong("total_time");
        dev.totalMileage = json.optLong("total_mileage");
        deviceManager.postMessage(0x40c01, null);
    }

    /**
     * 处理授权
     */
    public void handleAuthValid(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            try {
                Device dev = (Device)commRes.device;
                // routerAuthValid is true only when isauth_valid is exactly 1.
                dev.routerAuthValid = json.optInt("isauth_valid") == 1;
            } catch (Exception e) {

            }
        }
    }

    /**
     * 构造扬声器参数
     */
    public String buildSpeakerParams(Request2 req) {
        JSONObject json = new JSONObject();
        try {
            // The payload must be an Integer.
            json.put("speaker_turn", (int) req.payload);
        } catch (JSONException e) {
            VLog.e("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    /**
     * 更新标志
     */
    public void handleUpdateFlag(Device dev, JSONObject json) {
        // loginType holds is_neeed_update, or -1 when absent, and 0x40003 is then posted.
        dev.loginType = json.optInt("is_neeed_update", -1);
        deviceManager.postMessage(0x40003, dev);
    }

    /**
     * 处理云配置
     */
    public void handleCloudConfig(CommandResult commRes) {
        // cusObj is always set, so a non-JsonRequest reply leaves an empty FileItem; the key
        // mapping is the inverse of buildCloudSyncParams.
        FileItem cloud = new FileItem();
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            try {
                cloud.fileName = json.optString("bucket");
                cloud.localFilePath = json.optString("access_key");
                cloud.downloadUrl = json.optString("secret_access_key");
                cloud.md5Code = json.optString("sync_time");
                cloud.fileState = json.optInt("time_zone");
                cloud.upVersion = json.optString("time_zone_id");
            } catch (Exception e) {

            }
        }
        commRes.cusObj = cloud;
    }

    /**
     * 处理Sessionid
     */
    protected Device handleAcSession(CommandResult commRes) {
        Device dev = (Device) commRes.device;
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            // A missing acSessionId stores an empty string.
            dev.session.sessionId = json.optString("acSessionId");
        }
        return dev;
    }

    /**
     * SSID 事件上报
     */
    public void handleSsidEvent(Device dev, JSONObject jsonObject) {
        VLog.v("DeviceMsgHandlerHepler", jsonObject.toString());
        // Posts the ssid with 0x1100015, or an empty string when it is absent.
        deviceManager.postMessage(0x1100015, jsonObject.optString("ssid"));
    }

    /**
     * Marks the SIM deactivated locally once the device confirms, promoting the time stored by
     * buildSimDeactivateParams to lastModifyDate; that builder has to run first, or the previous
     * temp value is used.
     */
    public void handleSimDeactivate(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            Device dev = (Device) commRes.device;
            dev.simCardInfo.lifeState = "DEACTIVATED_NAME";
            dev.simCardInfo.assistantflag = 4;
            dev.simCardInfo.lastModifyDate = dev.simCardInfo.tempModifyDate;
            deviceManager.deviceDao.update(dev);
        }
    }

    /**
     * Applies a SIM report only when the device supports a SIM, the ccid is non-empty, and either
     * the reported date is newer than lastModifyDate or the ccid changed. An empty date, or one
     * starting with 0. or -0., becomes 0; the date is parsed as a double and truncated, so 150.7
     * against 100 updates and stores 150. The record is saved in every case.
     */
    public void handleSimCardInfo(CommandResult commRes){
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device)commRes.device;
            dev.simCardInfo.simSupport = json.optInt("supportsimcard");
            String simDate = json.optString("date");
            if (StringUtils.isEmpty(simDate) || simDate.startsWith(
                "0.") || simDate.startsWith("-0.")) {
                simDate = "0";
            }
            String simCcid = json.optString("simccid");
            if (dev.simCardInfo.simSupport == 1 && !StringUtils
                .isEmpty(simCcid)) {
                if ((long) Double.parseDouble(simDate)
                    > dev.simCardInfo.lastModifyDate
                    || !simCcid.equals(dev.simCardInfo.simCcid)) {
                    dev.simCardInfo.lifeState = json.optString("state");
                    dev.simCardInfo.lastModifyDate = (long) Double.parseDouble(simDate);
                    dev.simCardInfo.simCcid = json.optString("simccid");
                    dev.simCardInfo.assistantflag = json.optInt("assistantflag");
                    dev.simCardInfo.simNetworkState = json.optInt("simnetwork");
                    dev.simCardInfo.assistantflag = json.optInt("assistantflag");
                    dev.simCardInfo.simCardType = json.optInt("category",1);
                    dev.simCardInfo.plugstatus = json.optInt("plugstatus",1);
                    // 0x1100011 is posted only when isNeedSimEnableTip says so, after the new
                    // values are stored.
                    if (dev.simCardInfo.isNeedSimEnableTip()) {
                        deviceManager.postMessage(0x1100011, dev);
                    }
                }
            }
            VLog.d("DeviceMsgHandlerHepler", "rspMsg.device.simCardParamInfo:" + dev.simCardInfo.toString());
            deviceManager.deviceDao.update(dev);
        }
    }

    /**
     * Parses date as yyyy-MM-dd HH:mm in the phone's default zone into lastSeen. An unparsable
     * value is logged and lastSeen keeps its old value, but the device is still saved; an empty
     * date skips both parsing and saving.
     */
    public void handleDeviceTime(CommandResult commRes){
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            String timeString = json.optString("date");
            if(!StringUtils.isEmpty(timeString)){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    ((Device)commRes.device).lastSeen=sdf.parse(timeString).getTime();
                } catch (ParseException e) {
                    VLog.e("DeviceMsgHandlerHepler", e);
                }
                deviceManager.deviceDao.update((Device)commRes.device);
            }
            VLog.v("DeviceMsgHandlerHepler", "timeString="+timeString+",testDate="+((Device)commRes.device).lastSeen);
        }
    }

    public void handleGpsGsensorRefresh(CommandResult commRes){
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            Device dev = (Device)commRes.device;
            // streamIndex and reconnectTimes hold the gpsrefresh and gsensorrefresh values, each
            // defaulting to 1.
            dev.streamIndex = json.optInt("gpsrefresh",1);
            dev.reconnectTimes = json.optInt("gsensorrefresh",1);
            VLog.v("DeviceMsgHandlerHepler", "handlerGpsAndGsensorRefresh:" + dev.streamIndex + " "+ dev.reconnectTimes);
            deviceManager.deviceDao.update(dev);
        }
    }

    /**
     * Models a rear camera as a relay child of the device. A null or missing state ends early. The
     * child is the existing first child of a relay device, otherwise a device found by the parent
     * BSSID plus _ddp_rear, otherwise a new device with that suffix on its SSID, BSSID and MAC.
     * Both devices get the relay role; state 1 brings the child online and any other value takes
     * it offline.
     */
    public void handleRearCamState(CommandResult commRes) {
        if (commRes != null && commRes instanceof JsonRequest) {
            Device dev = (Device) commRes.device;
            JSONObject json = ((JsonRequest) commRes).json;
            if(json.isNull("state")) return;
            int rearCamState = json.optInt("state");
            VLog.v("DeviceMsgHandlerHepler", "rearCamState=" + rearCamState);
            boolean changed = false;
            List<Device> reportDevs = new ArrayList<>();
            if(dev.children == null){
                VLog.v("DeviceMsgHandlerHepler", "rspMsg.device.associationdevList == null");
                dev.children = new ArrayList<>();
            }

            if(dev.children.size()==0){
                changed = true;
            }

            boolean isDbExisted = false;
            String bssid = dev.bssid+"_ddp_rear";
            String macAddr = dev.macAddr+"_ddp_rear";
            boolean isOnline = rearCamState==1?true:false;
            Device relayDev =null;
            // A relay device that already has children reuses its first child with no BSSID
            // lookup.
            if(!dev.children.isEmpty()&&dev.isRelayDevice()) {
                relayDev = dev.children.get(0);
            }else {
                relayDev = deviceManager.findByBssid(bssid);
            }
            if (relayDev == null) {
                relayDev = new Device();
                relayDev.deviceBrand = AppConfig.defaultBrand;
                relayDev.ssid = dev.ssid+"_ddp_rear";
                relayDev.bssid = bssid;
                relayDev.macAddr = macAddr;
                // A new rear device takes the app's auto-download-on-Wi-Fi setting.
                relayDev.autoDown = AppServices.getInstance().configManager.config.autoDownFileOnWifi;
            } else {
                isDbExisted = true;
            }
            // These links and copied values are refreshed on every report, so the child follows
            // the parent's IP and thumbnail support.
            relayDev.port = PlayerConst.rearAvDataPort;
            relayDev.role = Device.ROLE_RELAY;
            relayDev.setParentMac(dev.macAddr);
            relayDev.setParentDev(dev);
            relayDev.ipAddr = dev.ipAddr;
            relayDev.capacity.supportThumb =dev.capacity.supportThumb;
            dev.role = Device.ROLE_RELAY;
            deviceManager.deviceDao.update(dev);
            reportDevs.add(relayDev);
            dev.addChild(relayDev);

            if (isDbExisted) {
                deviceManager.deviceDao.update(relayDev);
            } else {
                deviceManager.deviceDao.insert(relayDev);
                deviceManager.getDevices().add(relayDev);
                DeviceManager2.sortDevices(deviceManager.getDevices());
            }
            handleDevOnlineChange(relayDev, isOnline);

            // Any children besides the rear device are taken offline and unlinked, leaving exactly
            // one child; the change message follows only when the list started empty or had to be
            // pruned.
            if(dev.children.size()!=reportDevs.size()){
                changed = true;
                for(Device delDev:dev.children){
                    if(!reportDevs.contains(delDev)){
                        handleDevOnlineChange(delDev,false);
                        delDev.setParentDev(null);
                        deviceManager.deviceDao.update(delDev);
                    }
                }
                dev.children.clear();
                dev.children.addAll(reportDevs);
            }
            if(changed){
                deviceManager.postMessage(MsgIds.DEVICE_WIFI_NETWORK_INFO_CHANGE, commRes.device);
            }
        }
    }
    /**
     * 处理存储状态
     */
    public void handleStorageState(CommandResult commRes) {
        // commRes.device is read before the type check, so it must be a Device. Sizes arrive in
        // 1024-byte units, so an sdcapacity of -1 yields -1024 and reaches the last branch below.
        RemoteResStatis status = ((Device) commRes.device).status;
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            // 存储与录像信息
            status.storeAllSize = json.optInt("sdcapacity") * 1024L;
            status.nbNum = json.optInt("n_num");
            status.freeSize = json.optInt("sdspare") * 1024L;
            status.gWarnNum = json.optInt("g_num");
            status.gWarnSize = status.gWarnNum * 9113600L;
            JacAlarmManager alarmManager = AppServices.getInstance().alarmManager;

            // Smart-card fields are reset every time and refilled only when smart_ok is present
            // and equals 1.
            status.resetSmartState();
            if(!json.isNull("smart_ok")){
                status.isSmartCard = json.optInt("smart_ok") == 1;
                if (status.isSmartCard) {
                    int increaseblockused = json.optInt("increasebadblock");
                    int reserverblockused = json.optInt("replaceblockleft");

                    status.backUpBlockUsedNum = increaseblockused;
                    status.backUpBlockSpareNum = reserverblockused;
                    status.lifeTime = json.optInt("totalruntime");
                    status.consumeLifeTime = json.optInt("runtime");
                    status.spareLifeTime = status.lifeTime - status.consumeLifeTime;
                    // 0x50107 is reposted with Alarm(2) only when it is pending and more than 24
                    // units of life remain; 0x50108 is handled the same way when more than 2
                    // replacement blocks are left.
                    if (status.spareLifeTime > 24) {
                        if (alarmManager.pendingAlarms.containsKey(0x50107)) {
                            alarmManager.postAlarm(0x50107, new Alarm(2));
                        }
                    }
                    if (reserverblockused > 2) {
                        if (alarmManager.pendingAlarms.containsKey(0x50108)) {
                            alarmManager.postAlarm(0x50108, new Alarm(2));
                        }
                    }
                }
            }
            // Each warning clip takes away 9113600 and adds back 921600, and each normal clip adds
            // 921600. With no warning clips, an stmsize of 2000 and one clip give 2048000 + 921600
            // = 2969600. otherSize is what is left after free and playback space.
            status.nbSize = json.optInt("stmsize") * 1024L - status.gWarnSize + status.gWarnNum * 921600L + status.nbNum * 921600L;
            status.playbackSize = json.optInt("playback_size") * 1024L;
            status.playbackRemainSize = json.optInt("cycle_record_space") * 1024L;
            status.otherSize = status.storeAllSize - status.freeSize - status.playbackSize;

            // A positive capacity stamps lastUpdateTime and reposts any pending 0x50101 or 0x50102
            // with Alarm(2). Zero capacity posts 0x50101 with Alarm(1) unless it is already
            // pending, first reposting a pending 0x50102 with Alarm(2). A capacity of -1 does the
            // reverse for the two alarms when 0x50102 is not pending.
            if (status.storeAllSize > 0) {
                status.lastUpdateTime = System.currentTimeMillis();
                if (alarmManager.pendingAlarms.containsKey(0x50101)) {
                    alarmManager.postAlarm(0x50101, new Alarm(2));
                }
                if (alarmManager.pendingAlarms.containsKey(0x50102)) {
                    alarmManager.postAlarm(0x50102, new Alarm(2));
                }
            } else if (status.storeAllSize == 0){
                if (!alarmManager.pendingAlarms.containsKey(0x50101)) {
                    if (alarmManager.pendingAlarms.containsKey(0x50102)) {
                        alarmManager.postAlarm(0x50102, new Alarm(2));
                    }
                    alarmManager.postAlarm(0x50101, new Alarm(1));
                }
            } else if (json.optInt("sdcapacity") == -1 && !alarmManager.pendingAlarms.containsKey(0x50102)) {
                if (alarmManager.pendingAlarms.containsKey(0x50101)) {
                    alarmManager.postAlarm(0x50101, new Alarm(2));
                }
                alarmManager.postAlarm(0x50102, new Alarm(1));
            }
        }
    }


    /**
     * Forwards a share info reply to handleShareStatus; other reply types are ignored.
     */
    public void forwardShareInfo(CommandResult commRes) {
        if (commRes instanceof JsonRequest) {
            JSONObject json = ((JsonRequest) commRes).json;
            this.handleShareStatus((Device) commRes.device, json);
        }

    }

}
