package com.bririrex.app.sdk.bz.vod.model;

/**
 * 设备授权用户: the user a cloud device is authorized to.
 */
public class DevUserAuthorityModel {
    public int id;
    public String devUuid;
    public long userId;
    public String nickName;

    public DevUserAuthorityModel() {
    }

    public DevUserAuthorityModel(String devUuid, long userId, String nickName) {
        this.devUuid = devUuid;
        this.userId = userId;
        this.nickName = nickName;
    }

    @Override
    public String toString() {
        return "DevUserAuthorityModel [id=" + id + ", devUuid=" + devUuid + ", userId=" + userId
                + ", nickName=" + nickName + "]";
    }
}
