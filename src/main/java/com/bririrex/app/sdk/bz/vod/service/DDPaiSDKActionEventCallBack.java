package com.bririrex.app.sdk.bz.vod.service;

/**
 * 宿主 App 接收 SDK 事件（见 SDKConstant）
 */
public interface DDPaiSDKActionEventCallBack {
    void actionEventCallBack(int event, String data);
}
