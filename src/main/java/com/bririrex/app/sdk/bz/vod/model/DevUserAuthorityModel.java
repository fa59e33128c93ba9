package com.bririrex.app.sdk.bz.vod.model;

/**
 * 设备被哪个账户授权（表 devuserauthoritymodel）
 */
public class DevUserAuthorityModel {
    public long id;
    public String devUuid;
    public long userId;
    public String nickName = "";

    public DevUserAuthorityModel() {
    }

    public DevUserAuthorityModel(String devUuid, long userId, String nickName) {
        this.devUuid = devUuid;
        this.userId = userId;
        this.nickName = nickName;
    }

    @Override
    public String toString() {
        return "DevUserAuthorityModel [id=" + id + ", devUuid=" + devUuid + ", userId=" + userId + ", nickName=" + nickName + "]";
    }
}
