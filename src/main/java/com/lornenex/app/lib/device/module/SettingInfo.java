/*
 * Describes one settings row: a display name, a key and a value as strings, plus whether the row
 * is selected and whether it can be clicked. It is Parcelable, so a row can travel in an Intent or
 * Bundle; writeToParcel and the Parcel constructor share one field order, and changing one side
 * alone breaks the other.
 */
package com.lornenex.app.lib.device.module;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingInfo implements Parcelable {
    private String itemName;
    private String key;
    private String value;
    private boolean isSelected;
    private boolean isClickEnable;

    /**
     * Sets every field at once; no argument is checked, so any string may be null.
     */
    public SettingInfo(String itemName, String key, String value, boolean isSelected, boolean isClickEnable) {
        this.itemName = itemName;
        this.key = key;
        this.value = value;
        this.isSelected = isSelected;
        this.isClickEnable = isClickEnable;
    }


    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isClickEnable() {
        return isClickEnable;
    }

    public void setClickEnable(boolean clickEnable) {
        isClickEnable = clickEnable;
    }

    /**
     * Leaves all three strings null and both flags false until the setters run.
     */
    public SettingInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.itemName);
        dest.writeString(this.key);
        dest.writeString(this.value);
        // Each flag is stored as one byte, 1 for true and 0 for false; the reading side treats any
        // nonzero byte as true.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isClickEnable ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads three strings and then two flag bytes, matching the write order exactly; for example,
     * reading the flags before the strings would turn string data into flags.
     */
    protected SettingInfo(Parcel in) {
        this.itemName = in.readString();
        this.key = in.readString();
        this.value = in.readString();
        this.isSelected = in.readByte() != 0;
        this.isClickEnable = in.readByte() != 0;
    }

    /**
     * Static factory that Android finds by the name CREATOR to rebuild rows from a parcel and to
     * allocate arrays of them.
     */
    public static final Creator<SettingInfo> CREATOR = new Creator<SettingInfo>() {
        @Override
        public SettingInfo createFromParcel(Parcel source) {
            return new SettingInfo(source);
        }

        @Override
        public SettingInfo[] newArray(int size) {
            return new SettingInfo[size];
        }
    };
}
