package com.bririrex.app.sdk.bz.usermgr.model.account;

/**
 * 绑定的第三方账号: read from the server's user info and kept on User; no member is read.
 */
public class BindAccount {
}
