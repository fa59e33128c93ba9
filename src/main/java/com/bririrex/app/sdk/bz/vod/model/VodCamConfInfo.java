package com.bririrex.app.sdk.bz.vod.model;

/**
 * 远程设备的访问配置：私有或公开
 */
public class VodCamConfInfo {
    public static int ASSECE_PRIVATE = 0;
    public static int ASSECE_PUBLIC = 1;

    public int assecceState = ASSECE_PRIVATE;

    public void setAssecceState(int state) {
        assecceState = state;
    }
}
