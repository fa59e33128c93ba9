package com.bririrex.app.sdk.bz.vod.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * 上传到云端的设备信息（按 JSON 字段名序列化）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudDevice {
    public String bssid;
    public String ssid;
    public String deviceName;
    public int devType;
    public String uuid;
    public String ipAddrStr;
    public String macAddr;
    public String model;
    public int runTime;
    public String wifiPwd;
    public String cid;
    public long lastUseDate;
    public String sn;
    public String version;
    public long testDate;
    public String orderNum;
    public int isOpenSl;
    public String iccid;
    public String location;

    /** 没有 uuid 的设备不上传 */
    @JsonIgnore
    public boolean isInvalidData() {
        return uuid == null || uuid.isEmpty();
    }

    /** 本地设备（local）与云端记录（this）不同时需要上传 */
    public boolean isNedUpToServer(CloudDevice local) {
        return !(Objects.equals(ssid, local.ssid) && Objects.equals(deviceName, local.deviceName)
                && Objects.equals(model, local.model) && Objects.equals(version, local.version)
                && Objects.equals(wifiPwd, local.wifiPwd) && Objects.equals(cid, local.cid)
                && Objects.equals(iccid, local.iccid) && isOpenSl == local.isOpenSl);
    }
}
