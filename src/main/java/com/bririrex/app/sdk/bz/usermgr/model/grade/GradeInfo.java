package com.bririrex.app.sdk.bz.usermgr.model.grade;

/** 成长值信息, as the user table keeps it. */
public class GradeInfo {
    public int level;
    public double experience;
    public int gold;
    public int totalGold;
    public int weekGold;
    public int weekUseGold;
    public double weekGetExp;
}
