package com.bririrex.app.sdk.bz.usermgr.model.grade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 等级特权
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivilegeInfo {
    public int id;
    public int level;
    public String name;
    public String des;
}
