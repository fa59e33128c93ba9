package com.bririrex.app.sdk.bz.usermgr.model.grade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 用户等级、经验与金币
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GradeInfo {
    public int level;
    public double experience;
    public int gold;
    public int totalGold;
    public int weekGold;
    public int weekUseGold;
    public double weekGetExp;
}
