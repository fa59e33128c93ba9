package com.bririrex.app.sdk.bz.usermgr.model.grade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 等级与其经验区间
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpLevel {
    public int level;
    public long minExp;
    public long maxExp;
    public String des;
}
