/*
 * Holds a generic device command reply that Simple XML fills from an XML document and that Android
 * can pass between components as a Parcelable. Every element is optional, so absent strings stay
 * null and absent ints stay 0. Parceling writes and reads the six fields in one fixed order.
 */
package com.lornenex.app.lib.device.module;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, unknown elements in the reply are skipped instead of failing the
 * parse.
 */
@Root(strict = false)
public class CommonInfo implements Parcelable {

    /**
     * Simple XML takes each element name from its field name, including case, so renaming a field
     * changes which XML element fills it.
     */
    @Element(required = false)
    private String Cmd;
    @Element(required = false)
    private String Status;
    @Element(required = false)
    private String Value;
    /**
     * Inside this class, a bare String in an expression means this field, while String in a type
     * position still means java.lang.String.
     */
    @Element(required = false)
    private String String;
    @Element(required = false)
    private int index;
    @Element(required = false)
    private int versionCode;

    public CommonInfo() {
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getCmd() {
        return Cmd;
    }

    public void setCmd(String Cmd) {
        this.Cmd = Cmd;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String Status) {
        this.Status = Status;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String Value) {
        this.Value = Value;
    }

    public String getString() {
        return String;
    }

    public void setString(String String) {
        this.String = String;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * versionCode is left out of this text, so two objects that differ only in versionCode print
     * the same.
     */
    @Override
    public String toString() {
        return "{" +
                "Cmd='" + Cmd + '\'' +
                ", Status='" + Status + '\'' +
                ", Value='" + Value + '\'' +
                ", String='" + String + '\'' +
                ", index=" + index +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here (Cmd, Status, Value, String, index, versionCode) must match the read
     * order in the Parcel constructor. A field added to one side only shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Cmd);
        dest.writeString(this.Status);
        dest.writeString(this.Value);
        dest.writeString(this.String);
        dest.writeInt(this.index);
        dest.writeInt(this.versionCode);
    }


    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    protected CommonInfo(Parcel in) {
        this.Cmd = in.readString();
        this.Status = in.readString();
        this.Value = in.readString();
        this.String = in.readString();
        this.index = in.readInt();
        this.versionCode = in.readInt();
    }

    /**
     * Android calls this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<CommonInfo> CREATOR = new Parcelable.Creator<CommonInfo>() {
        @Override
        public CommonInfo createFromParcel(Parcel source) {
            return new CommonInfo(source);
        }

        @Override
        public CommonInfo[] newArray(int size) {
            return new CommonInfo[size];
        }
    };
}
