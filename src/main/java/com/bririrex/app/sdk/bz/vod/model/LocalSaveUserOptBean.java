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

    @Override
    public String toString() {
        return "LocalSaveUserOptBean [id=" + id + ", userServerId=" + userServerId + ", devUuid="
                + devUuid + ", operateType=" + operateType + ", isSyncServer=" + isSyncServer
                + ", optTime=" + optTime + "]";
    }
}
