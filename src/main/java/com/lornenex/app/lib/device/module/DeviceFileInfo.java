/*
 * Describes one file from the device, together with the app's local state for it: download
 * progress, local and thumbnail paths, selection, grouping and the operation it is tied to. It is
 * a mutable bean that Android can pass as a Parcelable, with all 21 fields written and read in one
 * matching order. Equality and hashing use only the name, so hash-based collections treat files
 * with the same name as one entry.
 */
package com.lornenex.app.lib.device.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class DeviceFileInfo implements Parcelable {
    private String name;
    private long id;
    private long length;
    private String dataSource;
    private String absolutePath;
    private long time;
    /**
     * Stored as text, separate from the numeric time field; neither one is derived from the other
     * here.
     */
    private String createTime;//创建时间
    private String strLength;
    private String localPath;//本地文件路径
    private String thumbnailPath;//缩略图路径
    private int downloadState;
    /**
     * Kept as an int rather than a boolean, so it is parceled with writeInt and can hold values
     * other than 0 and 1.
     */
    private int isLocked;
    private int fileType;
    private long downloadedProgress;
    private String strDownloadedProgress;
    private boolean isInternal;
    private boolean enableSelector;
    private boolean isSelected;
    private String groupName;//分组名
    private int viewType;
    /**
     * Starts at FileUseType.NONE. The Use annotation has source retention, so it does not limit
     * the values that setUse or the constructor can store at runtime.
     */
    private @FileUseType.Use
    int use = FileUseType.NONE;


    /**
     * Parameters follow field declaration order, and every field is overwritten, including use, so
     * its NONE default applies only to the no-arg constructor.
     */
    public DeviceFileInfo(String name, long id, long length, String dataSource, String absolutePath, long time,
                          String createTime, String strLength, String localPath, String thumbnailPath,
                          int downloadState, int isLocked, int fileType, long downloadedProgress,
                          String strDownloadedProgress, boolean isInternal, boolean enableSelector,
                          boolean isSelected, String groupName, int viewType, int use) {
        this.name = name;
        this.id = id;
        this.length = length;
        this.dataSource = dataSource;
        this.absolutePath = absolutePath;
        this.time = time;
        this.createTime = createTime;
        this.strLength = strLength;
        this.localPath = localPath;
        this.thumbnailPath = thumbnailPath;
        this.downloadState = downloadState;
        this.isLocked = isLocked;
        this.fileType = fileType;
        this.downloadedProgress = downloadedProgress;
        this.strDownloadedProgress = strDownloadedProgress;
        this.isInternal = isInternal;
        this.enableSelector = enableSelector;
        this.isSelected = isSelected;
        this.groupName = groupName;
        this.viewType = viewType;
        this.use = use;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The name feeds equals and hashCode, so changing it while the object sits in a HashSet or is
     * a HashMap key makes that entry unreachable by lookup.
     */
    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLength() {
        return this.length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getDataSource() {
        return this.dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getAbsolutePath() {
        return this.absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getStrLength() {
        return this.strLength;
    }

    public void setStrLength(String strLength) {
        this.strLength = strLength;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public int getDownloadState() {
        return this.downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getIsLocked() {
        return this.isLocked;
    }

    public void setIsLocked(int isLocked) {
        this.isLocked = isLocked;
    }

    public int getFileType() {
        return this.fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getDownloadedProgress() {
        return this.downloadedProgress;
    }

    public void setDownloadedProgress(long downloadedProgress) {
        this.downloadedProgress = downloadedProgress;
    }

    public String getStrDownloadedProgress() {
        return this.strDownloadedProgress;
    }

    public void setStrDownloadedProgress(String strDownloadedProgress) {
        this.strDownloadedProgress = strDownloadedProgress;
    }

    /**
     * The getter keeps the is prefix (getIsInternal rather than isInternal), and the same holds
     * for the other boolean getters.
     */
    public boolean getIsInternal() {
        return this.isInternal;
    }

    public void setIsInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    public boolean getEnableSelector() {
        return this.enableSelector;
    }

    public void setEnableSelector(boolean enableSelector) {
        this.enableSelector = enableSelector;
    }

    public boolean getIsSelected() {
        return this.isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getViewType() {
        return this.viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getUse() {
        return use;
    }

    public void setUse(int use) {
        this.use = use;
    }

    /**
     * Lists every field, including use, so it can be used to compare two instances in full while
     * debugging.
     */
    @Override
    public String toString() {
        return "DeviceFileInfo{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", length=" + length +
                ", dataSource='" + dataSource + '\'' +
                ", absolutePath='" + absolutePath + '\'' +
                ", time=" + time +
                ", createTime='" + createTime + '\'' +
                ", strLength='" + strLength + '\'' +
                ", localPath='" + localPath + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", downloadState=" + downloadState +
                ", isLocked=" + isLocked +
                ", fileType=" + fileType +
                ", downloadedProgress=" + downloadedProgress +
                ", strDownloadedProgress='" + strDownloadedProgress + '\'' +
                ", isInternal=" + isInternal +
                ", enableSelector=" + enableSelector +
                ", isSelected=" + isSelected +
                ", groupName='" + groupName + '\'' +
                ", viewType=" + viewType +
                ", use=" + use +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 21 values, whose order must match the Parcel constructor one for one. Long fields use
     * writeLong, ints use writeInt, and booleans become one byte each.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeLong(this.id);
        dest.writeLong(this.length);
        dest.writeString(this.dataSource);
        dest.writeString(this.absolutePath);
        dest.writeLong(this.time);
        dest.writeString(this.createTime);
        dest.writeString(this.strLength);
        dest.writeString(this.localPath);
        dest.writeString(this.thumbnailPath);
        dest.writeInt(this.downloadState);
        dest.writeInt(this.isLocked);
        dest.writeInt(this.fileType);
        dest.writeLong(this.downloadedProgress);
        dest.writeString(this.strDownloadedProgress);
        // A Parcel has no plain boolean write here, so each flag is stored as byte 1 for true and
        // 0 for false.
        dest.writeByte(this.isInternal ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enableSelector ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeString(this.groupName);
        dest.writeInt(this.viewType);
        dest.writeInt(this.use);
    }

    /**
     * Leaves strings null, numbers and flags at zero or false, and use at FileUseType.NONE.
     */
    public DeviceFileInfo() {
    }

    /**
     * Reads in writeToParcel's order. A byte other than 0 becomes true, so a byte of 1 restores
     * true.
     */
    protected DeviceFileInfo(Parcel in) {
        this.name = in.readString();
        this.id = in.readLong();
        this.length = in.readLong();
        this.dataSource = in.readString();
        this.absolutePath = in.readString();
        this.time = in.readLong();
        this.createTime = in.readString();
        this.strLength = in.readString();
        this.localPath = in.readString();
        this.thumbnailPath = in.readString();
        this.downloadState = in.readInt();
        this.isLocked = in.readInt();
        this.fileType = in.readInt();
        this.downloadedProgress = in.readLong();
        this.strDownloadedProgress = in.readString();
        this.isInternal = in.readByte() != 0;
        this.enableSelector = in.readByte() != 0;
        this.isSelected = in.readByte() != 0;
        this.groupName = in.readString();
        this.viewType = in.readInt();
        this.use = in.readInt();
    }

    /**
     * Android calls this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<DeviceFileInfo> CREATOR = new Parcelable.Creator<DeviceFileInfo>() {
        @Override
        public DeviceFileInfo createFromParcel(Parcel source) {
            return new DeviceFileInfo(source);
        }

        @Override
        public DeviceFileInfo[] newArray(int size) {
            return new DeviceFileInfo[size];
        }
    };

    /**
     * 以name做区分
     *
     * @param o object instance
     * @return true/false
     */
    @Override
    public boolean equals(Object o) {
        // The class check means a subclass instance never equals a DeviceFileInfo, even if the
        // name is the same.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceFileInfo that = (DeviceFileInfo) o;
        // Two files with different ids or paths but the same name are equal, and two null names
        // are also equal.
        return Objects.equals(name, that.name);
    }

    /**
     * 以name做区分
     *
     * @return integer
     */
    @Override
    public int hashCode() {

        // This agrees with equals: equal names give equal hashes, and every null-named instance
        // hashes to 0 and lands in the same bucket.
        return name != null ? name.hashCode() : 0;
    }
}
