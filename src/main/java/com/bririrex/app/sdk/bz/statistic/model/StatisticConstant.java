package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 统计项：功能使用次数（STATISTIC_COUNT_INFO）与设备设置状态（STATISTIC_STATUS_INFO）
 */
public class StatisticConstant {

    public enum STATISTIC_COUNT_INFO {
        OTHER_ONLINE_TIME("otherOnlineTime", 1001),
        CAMERA_CONNECT_COUNT("cameraConnectCount", 1002),
        COMMUNITY_ATTENTION("communityAttention", 2001),
        COMMUNITY_DOWNLOAD_VIDEO("communityDownloadVideo", 2002),
        REMOTE_PREVIEW_SUCCESS("remotePreviewSuccess", 3001),
        REMOTE_TAKE_PICTURE("remoteTakePicture", 3002),
        REMOTE_TAKE_PICTURE_SUCCESS("remoteTakePictureSuccess", 3003),
        MAIN_FUNCTION_PREVIEW("mainFunctionPreview", 4001),
        MAIN_FUNCTION_PREVIEW_PHONE("mainFunctionPreviewPhone", 4002),
        MAIN_FUNCTION_PREVIEW_PHONE_SUCCESS("mainFunctionPreviewPhoneSuccess", 4003),
        MAIN_FUNCTION_PLAYBACK("mainFunctionPlayback", 4004),
        MAIN_FUNCTION_PLAYBACK_CUT("mainFunctionPlaybackCut", 4005),
        MAIN_FUNCTION_PLAYBACK_CUT_SUCCESS("mainFunctionPlaybackCutSuccess", 4006),
        MAIN_FUNCTION_CUT("mainFunctionCut", 4007),
        MAIN_FUNCTION_DATA_OVERLAY("mainFunctionDataOverlay", 4008),
        MAIN_FUNCTION_MUSIC_OVERLAY("mainFunctionMusicOverlay", 4009),
        MAIN_FUNCTION_DOWNLOAD_PHONE("mainFunctionDownloadPhone", 4010),
        MAIN_FUNCTION_DOWNLOAD_VIDEO("mainFunctionDownloadVideo", 4011),
        MAIN_FUNCTION_DOWNLOAD_VIDEO_START("mainFunctionDownloadVideoStart", 4012),
        MAIN_FUNCTION_DOWNLOAD_VIDEO_END("mainFunctionDownloadVideoEnd", 4013),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_1("mainFunctionVideoDownloadDuring1", 4101),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_2("mainFunctionVideoDownloadDuring2", 4102),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_3("mainFunctionVideoDownloadDuring3", 4103),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_4("mainFunctionVideoDownloadDuring4", 4104),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_5("mainFunctionVideoDownloadDuring5", 4105),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_6("mainFunctionVideoDownloadDuring6", 4106),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_7("mainFunctionVideoDownloadDuring7", 4107),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_8("mainFunctionVideoDownloadDuring8", 4108),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_9("mainFunctionVideoDownloadDuring9", 4109),
        MAIN_FUNCTION_VIDEO_DOWNLOAD_DURING_10("mainFunctionVideoDownloadDuring10", 4110),
        MAIN_FUNCTION_EDIT_VIDEO("mainFunctionEditVideo", 4201),
        MAIN_FUNCTION_EDIT_VIDEO_SUCCESS("mainFunctionEditVideoSuccess", 4202),
        MAIN_FUNCTION_EDIT_SHARE_NUM("mainFunctionEditShareNum", 4203),
        MAIN_FUNCTION_EDIT_PHONE("mainFunctionEditPhone", 4204),
        MAIN_FUNCTION_EDIT_OTHER("mainFunctionEditOther", 4205),
        MAIN_FUNCTION_EDIT_ONROAD("mainFunctionEditOnroad", 4206),
        MAIN_FUNCTION_EDIT_FRIEND("mainFunctionEditFriend", 4207),
        MAIN_FUNCTION_EDIT_FRIEND_CIRCLE("mainFunctionEditFriendCircle", 4208),
        MAIN_FUNCTION_EDIT_WEIBO("mainFunctionEditWeibo", 4209),
        MAIN_FUNCTION_EDIT_QQ("mainFunctionEditQq", 4210),
        MAIN_FUNCTION_SHARE_WECHAT_BEFORE("mainFunctionShareWechatBefore", 4301),
        MAIN_FUNCTION_SHARE_QQ_BEFORE("mainFunctionShareQqBefore", 4302),
        MAIN_FUNCTION_SHARE_WEIBO_BEFORE("mainFunctionShareWeiboBefore", 4303),
        MAIN_FUNCTION_SHARE_ONROAD_BEFORE("mainFunctionShareOnroadBefore", 4304),
        MAIN_FUNCTION_SHARE_OTHER_BEFORE("mainFunctionShareOtherBefore", 4305);

        private String name;
        public final int code;

        STATISTIC_COUNT_INFO(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public String getStatisticName() {
            return name;
        }

        public void setStatisticName(String name) {
            this.name = name;
        }
    }

    public enum STATISTIC_STATUS_INFO {
        DEV_RECORDING_SESSION("devRecordingSession", 5001),
        DEV_PARKING_MONITORING("devParkingMonitoring", 5002),
        DEV_PHOTOGRAPHY_MODE("devPhotographyMode", 5003),
        DEV_BOOTPROMPT_TONE("devBootpromptTone", 5004),
        DEV_TIME_WATERMARK("devTimeWatermark", 5005),
        DEV_CAMERA_RELATED_VIDEO("devCameraRelatedVideo", 5006),
        DEV_CAMERA_RELATED_TIME("devCameraRelatedTime", 5007),
        DEV_UPDATE_PASSWORD("devUpdatePassword", 5008);

        public final String statisticName;
        public final int code;

        STATISTIC_STATUS_INFO(String name, int code) {
            this.statisticName = name;
            this.code = code;
        }
    }

    public enum STATUS_ON_OFF {
        ON("1"), OFF("0");

        public final String value;

        STATUS_ON_OFF(String value) {
            this.value = value;
        }
    }

    public enum STATUS_DISPLAY_MODE {
        FULL_SCREEN("0"), BLUE_CINEMA("1"), NOT_SUPPORT_SETTING("-1");

        public final String value;

        STATUS_DISPLAY_MODE(String value) {
            this.value = value;
        }
    }

    public enum STATUS_CAMERA_PASSWORD {
        CHANGE("1");

        public final String value;

        STATUS_CAMERA_PASSWORD(String value) {
            this.value = value;
        }
    }
}
