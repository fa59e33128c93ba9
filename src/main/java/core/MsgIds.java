package core;

/**
 * Names of message-bus ids (BaseService) that the code dispatches and handles. In debug mode the
 * splash screen checks that no two of them share a value.
 */
public class MsgIds {
    public static final int PHONE_INTERNET_CONNECTED = 131841;
    public static final int DEVICE_VIDEO_REGION_GET_STATUS = 262151;
    public static final int DEVICE_ADD_GET_ALL_INFO = 263172;
    public static final int DEVICE_WIFI_NETWORK_INFO_CHANGE = 265218;
    public static final int CONFIG_WIFI_AUTO_DOWN_FILE = 393473;
    public static final int GPS_STATE_CHANGE = 720897;
    public static final int PARKING_LOCAL_ALARM_SHOW_DLG = 917511;
    public static final int APP_SHARE_STATE_CHANGE = 1114117;
    public static final int VOD_CALL_REQUEST = 1114121;
}
