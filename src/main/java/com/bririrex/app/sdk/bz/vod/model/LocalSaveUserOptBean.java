package com.bririrex.app.sdk.bz.vod.model;

/**
 * 本地保存的用户设备操作 (0 delete, 1 authorize, 2 upload) waiting to reach the server; they
 * replay in the order they were made.
 */
public class LocalSaveUserOptBean implements Comparable<LocalSaveUserOptBean> {
    public int id;
    public long userServerId;
    public String devUuid;
    public int operateType;
    public boolean isSyncServer;
    public long optTime;

    public LocalSaveUserOptBean() {
    }

    public LocalSaveUserOptBean(long userServerId, String devUuid, int operateType, boolean isSyncServer) {
        this.userServerId = userServerId;
        this.devUuid = devUuid;
        this.operateType = operateType;
        this.isSyncServer = isSyncServer;
        this.optTime = System.currentTimeMillis();
    }

    @Override
    public int compareTo(LocalSaveUserOptBean other) {
        return Long.compare(optTime, other.optTime);
    }

    /** The same operation of the same user on the same device. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalSaveUserOptBean)) {
            return false;
        }
        LocalSaveUserOptBean other = (LocalSaveUserOptBean) o;
        return userServerId == other.userServerId && operateType == other.operateType
                && (devUuid == null ? other.devUuid == null : devUuid.equals(other.devUuid));
    }

    @Override
    public int hashCode() {
        return (int) userServerId * 31 + operateType * 7 + (devUuid == null ? 0 : devUuid.hashCode());
    }

    @Override
    public String toString() {
        return "LocalSaveUserOptBean [id=" + id + ", userServerId=" + userServerId + ", devUuid="
                + devUuid + ", operateType=" + operateType + ", isSyncServer=" + isSyncServer
                + ", optTime=" + optTime + "]";
    }
}
