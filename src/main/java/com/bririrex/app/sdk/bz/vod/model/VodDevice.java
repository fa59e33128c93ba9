package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 云端（4G）设备的远程状态：在线、位置、摄像头选择与直播分享信息
 */
public class VodDevice {
    public String devUuid = "";
    public String deviceCId = "";
    public boolean isOnline;
    /** 1 正常，2 待机，3 停车监控，4 关机，0 离线 */
    public int status;
    /** MQTT 在线状态，1 在线 */
    public int mqttStatus;
    public double latitude;
    public double longitude;
    public float latDirection;
    public int speed;
    public int gpsState;
    /** 后摄像头状态 */
    public int rearState;
    /** 远程操作的摄像头：0 前，1 后 */
    public int remoteOptCam;
    public boolean isShared;
    public boolean isPublic;
    public VodCamConfInfo confInfo = new VodCamConfInfo();
    public ShareInfo shareInfo = new ShareInfo();

    public boolean isMqttOnline() {
        return mqttStatus == 1;
    }

    public boolean isSharing() {
        return status == 1;
    }

    /** 返回另一个摄像头，不修改当前选择 */
    public int switchRemoteOptCam() {
        return remoteOptCam == 0 ? 1 : 0;
    }

    public void resetRearStateAndRemoteOptCam() {
        rearState = 0;
        remoteOptCam = 0;
    }

    @Override
    public String toString() {
        return "VodDevice [devUuid=" + devUuid + ", deviceCId=" + deviceCId + ", isOnline=" + isOnline + ", status=" + status
                + ", mqttStatus=" + mqttStatus + ", remoteOptCam=" + remoteOptCam + "]";
    }

    /**
     * 直播分享：观看人数、流量与时长
     */
    public static class ShareInfo {
        public int watchingNum;
        public int watchedTotalNum;
        /** 本次直播已用流量，字节 */
        public long currentUsed;
        /** 剩余流量，字节 */
        public long currentSpareDataFlow;
        /** 设备端累计的直播时长，毫秒 */
        public long shareTimeDuration;
        /** 本地观看时长，毫秒 */
        public long LocalScanTimeDura;
        private final List<User> shareUsers = new ArrayList<>();

        public List<User> getShareUserList() {
            return shareUsers;
        }

        public boolean isSharing() {
            return shareTimeDuration > 0;
        }

        public void shareDurationAdd(long ms) {
            shareTimeDuration += ms;
        }

        public void localDurationAdd(long ms) {
            LocalScanTimeDura += ms;
        }

        public String getFlowUsedStr() {
            if (currentUsed < 1024 * 1024) {
                return String.format(Locale.US, "%.1fK", currentUsed / 1024f);
            }
            return String.format(Locale.US, "%.2fM", currentUsed / (1024f * 1024f));
        }

        public String getShareDurationStr() {
            return formatDuration(shareTimeDuration);
        }

        public String getLocalScanTimeDura() {
            return formatDuration(LocalScanTimeDura);
        }

        public void cleareLastState() {
            watchingNum = 0;
            currentUsed = 0;
            shareTimeDuration = 0;
            LocalScanTimeDura = 0;
            shareUsers.clear();
        }

        private static String formatDuration(long ms) {
            long s = ms / 1000;
            return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
    }
}
