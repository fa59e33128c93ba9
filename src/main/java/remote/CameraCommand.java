/*
 * Lists the remote operations the app can issue to a camera, each tagged with an integer category
 * and, for all but one constant, an API name string. RemoteCommandExecutor hands a constant to a
 * CommandHandler to build the request URL. When no handler is given, it uses the constant's
 * category together with the device type to obtain one from ProtocolManager. Every constructor
 * also writes the same command-path prefix into the static Config.cmdPrefix, so that field is set
 * as soon as the enum class initializes. Several constants share one API name, so the constant
 * itself, not its apiName, tells commands apart.
 */
package remote;

import config.Config;

/**
 * 远程操作命令分类
 */
public enum CameraCommand {
    /**
     * Category 4 is used only here and by SERVER_LOGOUT; this is the only constant built with the
     * two-argument constructor.
     */
    MAIL_CMD(4,"API_GetMailboxData"),

    //-------设备连接部分-------

    DEV_QUERY_TrackInfo(1, "API_TrackInfoQuery",""),
    /** 登录认证 */
    DEV_LOGIN_AUTH(1,"API_RequestCertificate",""),
    /** 登录认证 - 用户名修改 */
    DEV_LOGIN_MODIFY_AUTH_USER(1,"API_AuthModify", "custom=1&cmd=3003&str="),
    /** 登录认证 - 密码修改 */
    DEV_LOGIN_MODIFY_AUTH_PWD(1,"API_AuthModify", "custom=1&cmd=3004&str="),
    /** 获取后置摄像机基础信息 */
    DEV_GET_POST_CAM_BASE_INFO(1,"API_GetRearCamBaseInfo",""),
    /** 连接路由器过程中的路由器认证设置 */
    DEV_ROUTER_AUTH_SET(1,"API_SetRouterAuth",""),
    /** 获取存储空间信息 */
    API_GetStorageInfo(1,"API_GetStorageInfo",""),
    /** 退出登录 */
    DEV_LOGOUT(1,"API_Logout",""),

    //-------设备基础信息部分 -------

    /** 保持心跳 */
    DEV_HEARTBEAT(1,"","custom=1&cmd=3016"),
    /** API_GetModuleState*/
    DEV_GET_MODULE_STATE(1,"API_GetModuleState",""),
    /**
     * Shares the API name API_GeneralQuery with DEV_GENERAL_QUERY_PARAM, so the two are
     * distinguished only as enum constants.
     */
    DEV_QUERY_RUN_TIME(1,"API_GeneralQuery",""),
    /** 获取连接路由器过程中的路由器状态 */
    DEV_ROUTER_STATUS_QUERY(1,"API_GetRouterStatus",""),
    /** 重启设备/重启wifi */
    DEV_REBOOT(1,"API_Reboot",""),
    DEV_REBOOT_WIFI(1,"API_RestartWifi","custom=1&cmd=3018"),
    DEV_GENERAL_QUERY_PARAM(1,"API_GeneralQuery",""),
    /** 解除关联操作 */
    DEV_REALEASE_ASSOCIATION_OPT(1,"API_UnbindWifiNetWork",""),
    /** 获取WiFi网络信息 */
    DEV_GET_BSSID_CARMERA(1,"API_GetWifiNetWorkInfo",""),
    /** 获取文件统计信息 API_GetEachFileSize */
    RES_GET_EACH_FILE_SIZE(1,"API_GetEachFileSize",""),
    /**
     * Same API name as DEV_SEND_PHONE_IMEI further down.
     */
    DEV_GENERAL_SAVE_PARAM(1,"API_GeneralSave",""),
    /**  应该是扬声器状态设置接口 API_SpeakerTurn */
    DEV_SPERAKER_TURN(1,"API_SpeakerTurn",""),

    /** 发送固件升级信息 */
    DEV_SEND_MD5_CODE(1,"API_UpdFileMd5",""),
    /** 发送单独的子设备固件升级信息 */
    DEV_SEND_MD5_CODE_FOR_DEPART(1,"API_UpdFileMd5",""),
    /** 发送升级命令 */
    DEV_SEND_UPDATE_CMD(1,"","custom=1&cmd=3013"),

    /** 发送手机imei号到摄像机 API_GeneralSave */
    DEV_SEND_PHONE_IMEI(1,"API_GeneralSave",""),
    /** 发送登录信息到摄像机*/
    DEV_SEND_LOGON_INFO(1,"API_SetLogonInfo",""),

    /** SD卡格式化 */
    DEV_SDCARD_FORMAT(1,"API_MmcFormat","custom=1&cmd=3010&par=1"),
    /** 超级下载 API_SuperDownload */
    DEV_SUPER_DOWNLOAD(1,"API_SuperDownload",""),
    /** APP 通知摄像机终止当前上传通道中的视频文件上传 */
    DEV_STOP_CAMERA_UPLOAD_VIDEO(1,"",""),
    /** APP 通知摄像机终止当前下载通道中的视频文件下载 */
    DEV_STOP_DOWNLOAD_PROGRESS(1,"APP_StopDownload",""),
    /** 摄像头和遥控器配置 */
    SETTING_ButtonMatch(1,"API_ButtonMatch",""),

    /** 获取设备类型及信息 */
    G_DEV_TYPE(1,"query_devinfo","query_devinfo"),
    /**
     * Read half of a pair whose write half is DEV_S3_BUCKET_AUTH_SET.
     */
    DEV_S3_BUCKET_AUTH_GET(1,"API_S3_AuthGet",""),
    /** API_GetStorageInfo 获取存储信息 */
    DEV_GET_STORAGE_INFO(1,"API_GetStorageInfo",""),
    /** API_GetLogonRecord*/
    DEV_GetLogonInfo(1,"API_GetLogonRecord",""),

    /**
     * Constants declared with "" as their API name get the empty string, not null, in apiName.
     */
    DEV_MIC_SWITCH(1,"","custom=1&cmd=2007&par="),

    /**DEV_DATA_IMPRINT_SWITCH*/
    DEV_DATA_IMPRINT_SWITCH(1,"","custom=1&cmd=2008&par="),
    DEV_AUTO_RECODE_SWITCH(1,"","custom=1&cmd=2012&par="),
    DEV_MOTION_DET_SWITCH(1,"","custom=1&cmd=2006&par="),
    DEV_WDR_SWITCH(1,"","custom=1&cmd=2004&par="),
    DEV_RESET_FACTORY(1,"","custom=1&cmd=3011"),
    DEV_GET_VERSION(1,"","custom=1&cmd=3012"),
    DEV_SET_DATE(1,"API_SyncDate", "custom=1&cmd=3005&str="),
    DEV_SET_TIME(1,"","custom=1&cmd=3006&str="),
    DEV_SET_TVMODE(1,"","custom=1&cmd=3009&par="),
    DEV_SET_RECORD_INTERVAL_TIME(1,"","custom=1&cmd=2003&par="),
    DEV_GET_CAM_WIFI_CAPACITY(1,"API_GetCamWifiCapacity",""),
    /** API_GetGpsStarAlmanac */
    API_GetGpsStarAlmanac(1,"API_GetGpsStarAlmanac",""),
    DEV_SET_GSENSOR_SENSITIVITY(1,"","custom=1&cmd=2011&par="),
    DEV_GET_BATTERY_STATUS(1,"","custom=1&cmd=3019"),
    DEV_S3_BUCKET_AUTH_SET(1,"API_S3_AuthSet",""),
    /**
     * Same API name as DEV_GET_BSSID_CARMERA, declared earlier in the same category.
     */
    DEV_GET_WIFI_NETWORK_INFO(1,"API_GetWifiNetWorkInfo",""),
    DEV_SDCARD_STATUS_QUERY(1,"","custom=1&cmd=3024"),
    DEV_QUERY_UPDATE_SOURCE(1,"","custom=1&cmd=3025"),
    DEV_QUERY_UPDATE_UPLOAD_URL(1,"","custom=1&cmd=3026"),
    DEV_SET_UUID(1,"API_SetUuid", ""),
    DEV_RECORD_STATUS_QUERY(1,"","custom=1&cmd=2016"),
    DEV_GET_SIM_STATE(1,"API_GetCamSimState",""),
    //暂停/开启数据流量卡
    DEV_PAUSE_SIMCARD_STATE(1,"API_SetCamSimState",""),
    /**
     * Same API name as DEV_REALEASE_ASSOCIATION_OPT.
     */
    DEV_UNBIND_WIFI_NETWORK(1,"API_UnbindWifiNetWork",""),

    /** 获取设备基础信息 */
    DEV_GET_BASE_INFO(1,"API_GetBaseInfo","custom=1&cmd=3014"),
    DEV_GET_TEST_DATE(1,"API_GetTestdate",""),
    /**
     * Same API name and category as DEV_PAUSE_SIMCARD_STATE.
     */
    DEV_SET_SIM_STATE(1,"API_SetCamSimState",""),
    /** 获取SessionID */
    DEV_LOGIN_SESSION_REQ(1,"API_RequestSessionID","custom=1&cmd=3023"),
    DEV_QUERY_NET_DATA_INFO(1,"API_GetDataNetInfo",""),
    DEV_QUERY_VOD_STATUS_INFO(1,"API_GetVallafenStat",""),
    DEV_GET_4G_CAMERA_STATUS(1,"API_GetCameraState",""),
    DEV_STOP_VOD_LIVE_ACTION(1,"API_StopVallafenLive",""),
    DEV_OPR_CALLREQUEST_ACTION(1,"API_SetVallafenMediaCallQeq",""),
    RES_GET_GPS_GSENSOR_REFRESH(1,"API_GpsGsensorRefresh",""),

    DEV_GET_AUTHQUERY(1, "API_AuthQuery",""),
    DEV_CLEAR_PATKING_EVENT_LIST(1,"APP_ParkingEventListClear",""),
    /**
     * Uses the same API name as RES_EVENT_QUERY but category 1 instead of 2, so handler lookup by
     * category can return a different handler for the same API name.
     */
    RES_GET_EVENT_NUM_FOR_STATIS(1,"APP_EventListReq",""),
    DEV_QUERY_PARKING_EVENT_LIST(1,"APP_ParkingEventListReq",""),
    /**API_QueryFlow*/
    DEV_GET_SIM_FLOW_INFO(1,"API_QueryFlow",""),
    /** 后置摄像头连接状态查询接口 API_GetRearCamConnectInfo*/
    DEV_GET_REAR_CAM_CONNECT_INFO(1,"API_GetRearCamConnectInfo",""),
    /** 同步绑定信息 */
    DEV_GET_BANMASYNC(1, "API_BanMaSync",""),
    /** 同步解绑信息 */
    DEV_GET_BANMAUNBIND(1, "API_BanMaUnbind",""),
    /** 服务器主动解绑 */
    SERVER_LOGOUT(4),
    //-------摄像播放--------

    LIVE_VIDEO_CAP_SET(3,"APP_AvCapSet",""),
    /**
     * Live-view and playback constants from here on use category 3.
     */
    LIVE_VIDEO_CAP_REQ(3,"APP_AvCapReq",""),
    LIVE_MODE_QUERY(3,"API_PlayModeQuery",""),
    LIVE_CAMERACAPTURE(3,"API_CameraCapture","custom=1&cmd=1001"),
    LIVE_LIVE_CTRL(3,"","custom=1&cmd=2015&par="),
    /** 播放列表查询 */
    PLAYBACK_FILE_LIST_QUERY(3,"APP_PlaybackListReq",""),
    /**
     * Rear-camera counterpart of PLAYBACK_FILE_LIST_QUERY, with its own API name.
     */
    PLAYBACK_FILE_LIST_QUERY_POST_CAM(3,"APP_PlaybackListReq_RearCam",""),
    PLAYBACK_LIVE_SWITCH(3,"APP_PlaybackLiveSwitch",""),

    SET_VIDEO_LOCK(3,"API_SetLockFile",""),
    QUERY_VIDEO_LOCK_LIST(3,"APP_LockedListReq",""),

    SET_CAPTURE_SIZE(3,"","custom=1&cmd=1002&par="),
    SET_RECORD_SIZE(3,"","custom=1&cmd=2002&par="),

    SET_LIVE_SIZE(3,"","custom=1&cmd=2010&par="),

    PLAY_MODE_SWITCH(3,"","custom=1&cmd=3001&par="),
    VIDEO_RECORD_OPT(3,"API_RecordOpt","custom=1&cmd=2001&par="),
    VIDEO_RECORD_SETCLIPREGION(3, "API_SetClipRegion",""),
    VIDEO_RECORD_GETCLIPREGION(3, "API_GetClipRegion",""),
    //-----------GPS------------
    GPS_STATE_QUERY(5,"API_GetGpsState",""),
    /**
     * GPS and track constants use category 5.
     */
    GPS_SET_PACKBACK_FILE(5,"API_SetGpsDownloadInfo",""),
    GPS_SET_TrackDivideTime(5, "API_TrackDivideTime",""),
    GPS_FILE_TAR_QUERY(5,"API_GpsFileListReq",""),
    GSENSOR_FILE_TAR_QUERY(5, "API_GsensorFileListReq", ""),
    TRACK_FILES_QUERY(5,"API_TrackList",""),
    /**
     * Event list and delete commands use category 2.
     */
    RES_EVENT_DEL(2,"APP_DeleteEvent","custom=1&cmd=4003&str="),
    RES_EVENT_QUERY(2,"APP_EventListReq","custom=1&cmd=3015"),
    /**
     * The only category-6 constant; its strings match DEV_GET_BASE_INFO, so only the category, and
     * with it the handler chosen, differs.
     */
    HOSTSPOT_GET_BASE_INFO(6,"API_GetBaseInfo","custom=1&cmd=3014"),
    RES_EVENT_QUERY_REAR(2,"APP_EventListReq_RearCam","custom=1&cmd=3015"),
    /**
     * The semicolon ends the constant list; fields and constructors follow.
     */
    DEV_GET_CONNECT_ACC_STATUS(1, "API_Get_ConnectAccStatus", "");

    /**
     * Read by RemoteCommandExecutor together with the device type to fetch a handler from
     * ProtocolManager when none is passed in; values used by the constants run from 1 to 6.
     */
    public int category;

    /**
     * Null for SERVER_LOGOUT, which uses the one-argument constructor; empty for constants
     * declared with "".
     */
    public String apiName;
    /**
     * Each constructor runs once per constant while the enum initializes, and all write the same
     * prefix value, so later reads of Config.cmdPrefix see it once any constant is referenced.
     */
    CameraCommand(int category) {
        Config.cmdPrefix = "/vcam/cmd.cgi?cmd=";
        this.category = category;
    }

    /**
     * Used only by MAIL_CMD.
     */
    CameraCommand(int category, String apiName) {
        Config.cmdPrefix = "/vcam/cmd.cgi?cmd=";
        this.category = category;
        this.apiName = apiName;
    }

    /**
     * Used by every constant except MAIL_CMD and SERVER_LOGOUT.
     */
    CameraCommand(int category, String apiName, String httpCmd) {
        Config.cmdPrefix = "/vcam/cmd.cgi?cmd=";
        this.category = category;
        this.apiName = apiName;
    }


}
