package com.lornenex.app.lib.parse.control.entity;

import com.lornenex.app.lib.parse.control.db.DaoSession;

import java.util.List;

/**
 * A recorded video whose sensor messages were parsed, with its GPS, attitude, OBD and speed
 * samples as to-many relations resolved through the session (greenDAO entity of the track
 * database).
 */
public class M7VideoFile {

    private Long v_id;
    private String v_name;
    private String v_path;
    private int v_parse_state;

    private List<GPSInfo> mGPSInfoList;
    private List<PoseInfo> mPoseInfoList;
    private List<OBDInfo> mOBDInfoList;
    private List<AccSpeedInfo> mAccSpeedInfoList;

    private transient DaoSession daoSession;

    public M7VideoFile(Long v_id, String v_name, String v_path, int v_parse_state) {
        this.v_id = v_id;
        this.v_name = v_name;
        this.v_path = v_path;
        this.v_parse_state = v_parse_state;
    }

    public M7VideoFile() {
    }

    public Long getV_id() {
        return v_id;
    }

    public void setV_id(Long v_id) {
        this.v_id = v_id;
    }

    public String getV_name() {
        return v_name;
    }

    public void setV_name(String v_name) {
        this.v_name = v_name;
    }

    public String getV_path() {
        return v_path;
    }

    public void setV_path(String v_path) {
        this.v_path = v_path;
    }

    public int getV_parse_state() {
        return v_parse_state;
    }

    public void setV_parse_state(int v_parse_state) {
        this.v_parse_state = v_parse_state;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public List<GPSInfo> getMGPSInfoList() {
        if (mGPSInfoList == null) {
            mGPSInfoList = session().getGPSInfoDao()._queryM7VideoFile_MGPSInfoList(v_id);
        }
        return mGPSInfoList;
    }

    public List<PoseInfo> getMPoseInfoList() {
        if (mPoseInfoList == null) {
            mPoseInfoList = session().getPoseInfoDao()._queryM7VideoFile_MPoseInfoList(v_id);
        }
        return mPoseInfoList;
    }

    public List<OBDInfo> getMOBDInfoList() {
        if (mOBDInfoList == null) {
            mOBDInfoList = session().getOBDInfoDao()._queryM7VideoFile_MOBDInfoList(v_id);
        }
        return mOBDInfoList;
    }

    public List<AccSpeedInfo> getMAccSpeedInfoList() {
        if (mAccSpeedInfoList == null) {
            mAccSpeedInfoList = session().getAccSpeedInfoDao()._queryM7VideoFile_MAccSpeedInfoList(v_id);
        }
        return mAccSpeedInfoList;
    }

    private DaoSession session() {
        if (daoSession == null) {
            throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
        }
        return daoSession;
    }
}
