package com.lornenex.app.lib.device.module;

import com.lornenex.app.lib.device.db.DaoSession;
import com.lornenex.app.lib.device.db.GroupInfoDao;

import java.util.List;

import org.greenrobot.greendao.DaoException;

public class GroupInfo {
    private long timestamp;
    private String groupName;
    private int mediaType;
    private boolean isShowing;
    private List<DeviceFileInfo> fileList;
    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;
    /**
     * Used for active entity operations.
     */
    private transient GroupInfoDao myDao;

    public GroupInfo(long timestamp, String groupName, boolean isShowing, int mediaType) {
        this.timestamp = timestamp;
        this.groupName = groupName;
        this.isShowing = isShowing;
        this.mediaType = mediaType;
    }

    public GroupInfo() {
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public boolean getIsShowing() {
        return this.isShowing;
    }

    public void setIsShowing(boolean isShowing) {
        this.isShowing = isShowing;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     */
    public List<DeviceFileInfo> getFileList() {
        if (fileList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<DeviceFileInfo> fileListNew = daoSession.getDeviceFileInfoDao()._queryGroupInfo_FileList(groupName, mediaType);
            synchronized (this) {
                if (fileList == null) {
                    fileList = fileListNew;
                }
            }
        }
        return fileList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetFileList() {
        fileList = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGroupInfoDao() : null;
    }

}
