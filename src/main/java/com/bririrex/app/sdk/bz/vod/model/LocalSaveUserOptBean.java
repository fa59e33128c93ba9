package com.bririrex.app.sdk.bz.vod.model;

/**
 * 离线时记下的用户对设备的操作（0 删除，1 授权，2 上传），联网后按时间顺序同步到云端
 */
public class LocalSaveUserOptBean implements Comparable<LocalSaveUserOptBean> {
    public long id;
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
    public int compareTo(LocalSaveUserOptBean another) {
        return Long.compare(optTime, another.optTime);
    }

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
        return "LocalSaveUserOptBean [id=" + id + ", userServerId=" + userServerId + ", devUuid=" + devUuid
                + ", operateType=" + operateType + ", isSyncServer=" + isSyncServer + ", optTime=" + optTime + "]";
    }
}
