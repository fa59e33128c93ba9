package com.bririrex.app.sdk.bz.usermgr.model.grade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 经验/金币的获取规则
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddRule {
    public int code;
    public String name;
    public int exp;
    public int gold;
    public int limitNum;
    public String des;
}
