package com.bririrex.app.sdk.bz.vod.model;

/**
 * 切换远程预览的摄像头，cam 为切换后的摄像头
 */
public class SwitchRemoteCamRequestMsg extends VallafenMsg {
    public int cam;

    public SwitchRemoteCamRequestMsg(VodDevice dev, String action) {
        super(action);
        this.cid = dev.devUuid;
        this.cam = dev.switchRemoteOptCam();
    }
}
