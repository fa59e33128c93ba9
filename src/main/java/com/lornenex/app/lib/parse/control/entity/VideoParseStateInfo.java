package com.lornenex.app.lib.parse.control.entity;

import com.lornenex.app.lib.parse.control.db.DaoSession;

/**
 * The parse state of one video's GPS track (greenDAO entity of the track database).
 */
public class VideoParseStateInfo {

    private Long v_id;
    private String v_name;
    private String v_path;
    private int v_parse_state;

    private transient DaoSession daoSession;

    public VideoParseStateInfo(Long v_id, String v_name, String v_path, int v_parse_state) {
        this.v_id = v_id;
        this.v_name = v_name;
        this.v_path = v_path;
        this.v_parse_state = v_parse_state;
    }

    public VideoParseStateInfo() {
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
}
