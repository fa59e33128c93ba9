package com.bririrex.app.sdk.bz.usermgr.model.account;

/** 用户角色 */
public class Role {
    public long id;
    public String role;
    public String roleDes;
}
