/*
 * Holds a device command string with a nullable numeric id and an ssid, and makes them Parcelable.
 * A marker byte written before the id lets a null id survive the trip through a Parcel.
 */
package com.lornenex.app.lib.device.module;

import android.os.Parcel;
import android.os.Parcelable;

public class DvrInfoCmdInfo implements Parcelable {
    /**
     * Boxed Long so the id can be absent; parceling keeps that null through the marker byte.
     */
    private Long cmdId;
    private String cmd;
    private String ssid;

    public DvrInfoCmdInfo(Long cmdId, String cmd, String ssid) {
        this.cmdId = cmdId;
        this.cmd = cmd;
        this.ssid = ssid;
    }

    public DvrInfoCmdInfo() {
    }

    /**
     * Reads the marker first. 0 means no id follows and cmdId stays null; anything else means a
     * long follows. After that both strings are read in write order.
     */
    protected DvrInfoCmdInfo(Parcel in) {
        if (in.readByte() == 0) {
            cmdId = null;
        } else {
            cmdId = in.readLong();
        }
        cmd = in.readString();
        ssid = in.readString();
    }

    /**
     * Android calls this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<DvrInfoCmdInfo> CREATOR = new Creator<DvrInfoCmdInfo>() {
        @Override
        public DvrInfoCmdInfo createFromParcel(Parcel in) {
            return new DvrInfoCmdInfo(in);
        }

        @Override
        public DvrInfoCmdInfo[] newArray(int size) {
            return new DvrInfoCmdInfo[size];
        }
    };

    public Long getCmdId() {
        return cmdId;
    }

    public void setCmdId(Long cmdId) {
        this.cmdId = cmdId;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * For a null id this writes only byte 0. For id 5 it writes byte 1 and then the long 5. In
     * both cases cmd and ssid follow, so the reader knows whether to take a long before the
     * strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (cmdId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(cmdId);
        }
        dest.writeString(cmd);
        dest.writeString(ssid);
    }
}
