package com.bririrex.app.sdk.bz.usermgr.model.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 账户绑定的手机与第三方账号
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BindAccount {
    public String phoneNo;
    public String email;
    public String wechat;
    public String qq;
    public String weibo;
}
