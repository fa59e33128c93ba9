package com.lornenex.app.lib.device.module;

/**
 * A firmware offer for one camera, keyed by its MAC (greenDAO entity; also the data of the update server's JSON reply).
 */
public class DeviceVersionInfo {

    private String mac;
    private int versionCode;
    private int oldVersionCode;
    private String downloadUrl;
    private String fileCode;
    private int isIgnore;

    public DeviceVersionInfo(String mac, int versionCode, int oldVersionCode, String downloadUrl, String fileCode, int isIgnore) {
        this.mac = mac;
        this.versionCode = versionCode;
        this.oldVersionCode = oldVersionCode;
        this.downloadUrl = downloadUrl;
        this.fileCode = fileCode;
        this.isIgnore = isIgnore;
    }

    public DeviceVersionInfo() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getOldVersionCode() {
        return oldVersionCode;
    }

    public void setOldVersionCode(int oldVersionCode) {
        this.oldVersionCode = oldVersionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public int getIsIgnore() {
        return isIgnore;
    }

    public void setIsIgnore(int isIgnore) {
        this.isIgnore = isIgnore;
    }

}
