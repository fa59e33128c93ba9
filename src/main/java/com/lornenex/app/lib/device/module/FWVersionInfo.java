/*
 * Plain mutable holder for one firmware version record: device identifiers such as mac, chip,
 * customer and brand codes, the command, a version string with an int version code, and a numeric
 * creation time. It is not Parcelable or Serializable, so it cannot be passed in a Parcel or
 * through Java serialization as it stands.
 */
package com.lornenex.app.lib.device.module;

public class FWVersionInfo {
    private String mac;
    private String cmd;
    private String chip;
    private String custCode;
    private String brandCode;
    private String fwVersion;
    /**
     * An int that sits beside the fwVersion string; nothing here derives one from the other or
     * checks that they agree.
     */
    private int versionCode;
    /**
     * A long number, unlike the text createTime in DeviceFileInfo.
     */
    private long createTime;

    /**
     * Parameters follow field order, so the two long and int values come last: versionCode before
     * createTime.
     */
    public FWVersionInfo(String mac, String cmd, String chip, String custCode, String brandCode, String fwVersion, int versionCode, long createTime) {
        this.mac = mac;
        this.cmd = cmd;
        this.chip = chip;
        this.custCode = custCode;
        this.brandCode = brandCode;
        this.fwVersion = fwVersion;
        this.versionCode = versionCode;
        this.createTime = createTime;
    }

    /**
     * Leaves strings null and both numbers at 0.
     */
    public FWVersionInfo() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getChip() {
        return chip;
    }

    public void setChip(String chip) {
        this.chip = chip;
    }

    public String getCustCode() {
        return custCode;
    }

    public void setCustCode(String custCode) {
        this.custCode = custCode;
    }

    public String getBrandCode() {
        return brandCode;
    }

    public void setBrandCode(String brandCode) {
        this.brandCode = brandCode;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
