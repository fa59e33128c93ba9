/*
 * Carries the state of a file operation that may span several disks: whether more than one disk
 * exists, the current and target disks, a progress index against a total count, and the file
 * currently being processed. It is a mutable bean that Android passes as a Parcelable, with seven
 * fields written and read in one fixed order.
 */
package com.lornenex.app.lib.device.module;

import android.os.Parcel;
import android.os.Parcelable;

public class DiskInfo implements Parcelable {
    private boolean hasMultiDisk;
    private String curDisk;
    private String targetDisk;
    private String targetDiskName;
    private int exeIndex;
    private int totalCount;
    private String exeFileName;

    /**
     * Named isHasMultiDisk because the is prefix is added to the field name hasMultiDisk.
     */
    public boolean isHasMultiDisk() {
        return hasMultiDisk;
    }

    public void setHasMultiDisk(boolean hasMultiDisk) {
        this.hasMultiDisk = hasMultiDisk;
    }

    public String getCurDisk() {
        return curDisk;
    }

    public void setCurDisk(String curDisk) {
        this.curDisk = curDisk;
    }

    public String getTargetDisk() {
        return targetDisk;
    }

    public void setTargetDisk(String targetDisk) {
        this.targetDisk = targetDisk;
    }

    public String getTargetDiskName() {
        return targetDiskName;
    }

    public void setTargetDiskName(String targetDiskName) {
        this.targetDiskName = targetDiskName;
    }

    public int getExeIndex() {
        return exeIndex;
    }

    /**
     * The parameter is called stepIndex, but it sets exeIndex, which getExeIndex returns.
     */
    public void setExeIndex(int stepIndex) {
        this.exeIndex = stepIndex;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getExeFileName() {
        return exeFileName;
    }

    public void setExeFileName(String exeFileName) {
        this.exeFileName = exeFileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order (flag, three disk strings, exeIndex, totalCount, exeFileName) must match the
     * Parcel constructor, or every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as one byte: 1 for true, 0 for false.
        dest.writeByte(this.hasMultiDisk ? (byte) 1 : (byte) 0);
        dest.writeString(this.curDisk);
        dest.writeString(this.targetDisk);
        dest.writeString(this.targetDiskName);
        dest.writeInt(this.exeIndex);
        dest.writeInt(this.totalCount);
        dest.writeString(this.exeFileName);
    }

    /**
     * Leaves strings null, counts at 0 and the flag false.
     */
    public DiskInfo() {
    }

    /**
     * Any byte other than 0 restores true; the remaining reads follow writeToParcel's order.
     */
    protected DiskInfo(Parcel in) {
        this.hasMultiDisk = in.readByte() != 0;
        this.curDisk = in.readString();
        this.targetDisk = in.readString();
        this.targetDiskName = in.readString();
        this.exeIndex = in.readInt();
        this.totalCount = in.readInt();
        this.exeFileName = in.readString();
    }

    public static final Parcelable.Creator<DiskInfo> CREATOR = new Parcelable.Creator<DiskInfo>() {
        @Override
        public DiskInfo createFromParcel(Parcel source) {
            return new DiskInfo(source);
        }

        @Override
        public DiskInfo[] newArray(int size) {
            return new DiskInfo[size];
        }
    };
}
