package com.bririrex.app.sdk.bz.vod.service;

/**
 * 宿主 App 唤醒车机（TBOX）；唤醒请求发出后由宿主调用 DDPaiSDK.didSendRemoteAwakeRequest 告知结果
 */
public interface DDPaiSDKSelectRemotePlayCallBack {
    void callback();
}
