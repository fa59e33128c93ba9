package com.bririrex.app.sdk.bz.vod.service;

/**
 * SDK 与宿主 App 之间的回调：事件通知、远程预览时请宿主唤醒设备，以及唤醒结果回到 VodService。
 */
public class RemotePlayCall {
    private static final RemotePlayCall instance = new RemotePlayCall();

    public interface SelectRemotePlayCallBack {
        void onResult(boolean isSuccess);
    }

    public interface DidSendRemoteAwakeRequestCallBack {
        void onAwakeRequest(boolean isSuccess);
    }

    public DDPaiSDKActionEventCallBack ddPaiSDKActionEventCallBack;
    public DDPaiSDKSelectRemotePlayCallBack mDDPaiSDKSelectRemotePlayCallBack;
    private SelectRemotePlayCallBack selectRemotePlayCallBack;
    /** 宿主报告唤醒结果，转给等待唤醒的一方 */
    public DidSendRemoteAwakeRequestCallBack mDidSendRemoteAwakeRequestCallBack = new DidSendRemoteAwakeRequestCallBack() {
        @Override
        public void onAwakeRequest(boolean isSuccess) {
            SelectRemotePlayCallBack cb = selectRemotePlayCallBack;
            if (cb != null) {
                cb.onResult(isSuccess);
            }
        }
    };

    public static RemotePlayCall getInstance() {
        return instance;
    }

    public void setSelectRemotePlayCallBack(SelectRemotePlayCallBack callBack) {
        selectRemotePlayCallBack = callBack;
    }

    /** 把支持的事件交给宿主 */
    public void actionEventCallBack(int event, String data) {
        if (ddPaiSDKActionEventCallBack != null && SDKConstant.isSuportEvent(event)) {
            ddPaiSDKActionEventCallBack.actionEventCallBack(event, data);
        }
    }
}
