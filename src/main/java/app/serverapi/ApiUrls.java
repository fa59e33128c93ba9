package app.serverapi;

/**
 * 服务端接口地址：前缀取自 ServerApiConfig（http 或 https），路径在此。
 * ServerApiConfig.configure 改了前缀后调用 init() 重新拼接。带 %d/%s 的地址由调用方 format。
 */
public class ApiUrls {
    // 账户
    public static String logonUrl;
    public static String sessionUrl;
    public static String queryUserUrl;
    // 积分、等级、任务、关注
    public static String totalPoints;
    public static String curWeekPoints;
    public static String LEVEL_QUERY_ALL_URL;
    public static String EXP_RULE_QUERY_ALL_URL;
    public static String PRIVILEGE_QUERY_ALL_URL;
    public static String TASK_RULE_QUERY_FORMAT_URL;
    public static String USER_TASK_QUERY_URL;
    public static String TASK_COMPLETE_URL;
    public static String ATTENTION_ADD_URL;
    public static String ATTENTION_CANCEL_URL;
    public static String ATTENTION_FANS_LIST_URL;
    public static String ATTENTION_FOLLOW_LIST_URL;
    public static String ATTENTION_INFO_URL;
    public static String ATTENTION_NUMS_URL;
    public static String ATTENTION_RECOMMEND_LIST_URL;
    // 意见反馈
    public static String feedbackByIdUrl;
    public static String feedbackListUrl;
    // 报警事件
    public static String EVENT_COUNT_URL;
    public static String EVENT_PAGE_URL;
    public static String EVENT_READ_URL;
    public static String eventListUrl;
    public static String deleteEventsUrl;
    // 4G 设备与远程预览
    public static String userInfoUrl;
    public static String bindDevicesUrl;
    public static String deviceByUuidUrl;
    public static String reportActionUrl;
    public static String queryDeviceListUrl;
    public static String queryDeviceStatusUrl;
    public static String cloudInfoUrl;
    public static String vodLinkUrl;
    public static String shareUsersUrl;
    public static String unbindDevicesUrl;
    public static String unbindDeviceUrl;
    public static String cameraStateUrl;
    public static String publicInfoUrl;
    public static String deviceStatusUrl;
    public static String saveCarNumUrl;
    public static String carNumStatusUrl;
    public static String onlineCheckUrl;
    public static String cloudServerUrl;
    // 升级、轨迹、其它
    public static String UPDATE_CHECK_URL;
    public static String TRACK_TOTAL_URL;
    public static String TRACK_LIST_URL;
    public static String TRACK_GRADE_URL;
    public static String TRACK_DELETE_URL;
    public static String TRACKS_DELETE_URL;
    public static String TRACK_MONTH_URL;
    public static String sendCommonMsgUrl;
    public static String listCommonMsgUrl;
    public static String imgSubtitlesUrl;
    public static String QUERY_WATERMARK_URL;
    public static String phoneAbilityQueryUrl;
    public static String phoneAbilityUploadUrl;

    static {
        init();
    }

    public static void init() {
        String pre = ServerApiConfig.isHttps() ? ServerApiConfig.apiHttpsPre : ServerApiConfig.apiHttpPre;
        logonUrl = pre + "/api/user/logon";
        sessionUrl = pre + "/api/user/session";
        queryUserUrl = pre + "/api/user/info/%d";
        totalPoints = pre + "/api/points/total/%d";
        curWeekPoints = pre + "/api/points/week/%d";
        LEVEL_QUERY_ALL_URL = pre + "/api/grade/levels";
        EXP_RULE_QUERY_ALL_URL = pre + "/api/grade/rules";
        PRIVILEGE_QUERY_ALL_URL = pre + "/api/grade/privileges";
        TASK_RULE_QUERY_FORMAT_URL = pre + "/api/task/rules/%s";
        USER_TASK_QUERY_URL = pre + "/api/task/user";
        TASK_COMPLETE_URL = pre + "/api/task/complete";
        ATTENTION_ADD_URL = pre + "/api/attention/add";
        ATTENTION_CANCEL_URL = pre + "/api/attention/cancel";
        ATTENTION_FANS_LIST_URL = pre + "/api/attention/fans";
        ATTENTION_FOLLOW_LIST_URL = pre + "/api/attention/follows";
        ATTENTION_INFO_URL = pre + "/api/attention/info";
        ATTENTION_NUMS_URL = pre + "/api/attention/nums";
        ATTENTION_RECOMMEND_LIST_URL = pre + "/api/attention/recommend";
        feedbackByIdUrl = pre + "/api/feedback/%d";
        feedbackListUrl = pre + "/api/feedback/msgs";
        EVENT_COUNT_URL = pre + "/api/event/count";
        EVENT_PAGE_URL = pre + "/api/event/page";
        EVENT_READ_URL = pre + "/api/event/read";
        eventListUrl = pre + "/api/event/list";
        deleteEventsUrl = pre + "/api/event/delete";
        userInfoUrl = pre + "/api/vod/user/%d/devices";
        bindDevicesUrl = pre + "/api/vod/devices/bind";
        deviceByUuidUrl = pre + "/api/vod/device/auth";
        reportActionUrl = pre + "/api/vod/device/action";
        queryDeviceListUrl = pre + "/api/vod/devices/authorize";
        queryDeviceStatusUrl = pre + "/api/vod/devices/delete";
        cloudInfoUrl = pre + "/api/vod/device/%s/cloud";
        vodLinkUrl = pre + "/api/vod/device/%s/link";
        shareUsersUrl = pre + "/api/vod/device/%s/watchers";
        unbindDevicesUrl = pre + "/api/vod/devices/unbind";
        unbindDeviceUrl = pre + "/api/vod/device/line";
        cameraStateUrl = pre + "/api/vod/device/%s/state";
        publicInfoUrl = pre + "/api/vod/device/%s/public";
        deviceStatusUrl = pre + "/api/vod/device/%s/status";
        saveCarNumUrl = pre + "/api/vod/carnum/save";
        carNumStatusUrl = pre + "/api/vod/carnum/status";
        onlineCheckUrl = pre + "/api/vod/online";
        cloudServerUrl = pre + "/api/vod/server";
        UPDATE_CHECK_URL = pre + "/api/update/check";
        TRACK_TOTAL_URL = pre + "/api/track/total";
        TRACK_LIST_URL = pre + "/api/track/list";
        TRACK_GRADE_URL = pre + "/api/track/grade";
        TRACK_DELETE_URL = pre + "/api/track/delete/%d";
        TRACKS_DELETE_URL = pre + "/api/track/delete";
        TRACK_MONTH_URL = pre + "/api/track/month";
        sendCommonMsgUrl = pre + "/api/msg/send";
        listCommonMsgUrl = pre + "/api/msg/list";
        imgSubtitlesUrl = pre + "/api/res/subtitles";
        QUERY_WATERMARK_URL = pre + "/api/res/watermark";
        phoneAbilityQueryUrl = pre + "/api/phone/ability/query";
        phoneAbilityUploadUrl = pre + "/api/phone/ability/upload";
    }
}
