package com.lornenex.app.lib.device.module;

/**
 * The camera's Wi-Fi name and password, stored each time they are read (greenDAO entity, key time).
 */
public class DeviceWiFiInfo {

    private long time;
    private String ssid;
    private String password;

    public DeviceWiFiInfo(long time, String ssid, String password) {
        this.time = time;
        this.ssid = ssid;
        this.password = password;
    }

    public DeviceWiFiInfo() {
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
