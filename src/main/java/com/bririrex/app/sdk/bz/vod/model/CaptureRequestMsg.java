package com.bririrex.app.sdk.bz.vod.model;

/**
 * 抓拍、待机等需要设备回复结果的请求；带上设备时指明操作的摄像头
 */
public class CaptureRequestMsg extends VallafenMsg {
    public Integer cam;

    public CaptureRequestMsg(String action) {
        super(action);
    }

    public CaptureRequestMsg(VodDevice dev, String action) {
        super(action);
        this.cid = dev.devUuid;
        this.cam = dev.remoteOptCam;
    }
}
