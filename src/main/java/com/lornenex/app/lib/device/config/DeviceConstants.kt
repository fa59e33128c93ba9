package com.lornenex.app.lib.device.config

object DeviceConstants {
    const val APP_DEVICE_CERTIFICATION = "certification"
    const val PREFERENCE_DEVICE = "device_info"

    /**
     * Status codes are kept as strings, including the negative ones.
     */
    const val WIFIAPP_RET_RECORD_STARTED: String = "1"
    const val WIFIAPP_RET_RECORD_STOPPED: String = "2"
    const val WIFIAPP_RET_DISCONNECT: String = "3"
    const val WIFIAPP_RET_POWER_OFF: String = "6"
    const val WIFIAPP_RET_SENSOR_NUM_CHANGED: String = "8"
    const val WIFIAPP_RET_CARD_INSERT: String = "9"
    const val WIFIAPP_RET_CARD_REMOVE: String = "10"
    const val WIFIAPP_RET_EMERGENCY_REC_STARTED: String = "11"
    const val WIFIAPP_RET_EMERGENCY_REC_STOPPED: String = "12"

    const val WIFIAPP_RET_MOVIE_FULL: String = "-7"
    const val WIFIAPP_RET_MOVIE_WR_ERROR: String = "-8"

    const val CMD_SET_SSID = "3003"
    const val CMD_SET_SSID_PWD = "3004"

    const val CMD_SD_SIZE = "8018"

    const val CMD_RECORD_DPI = "2002"

    const val CMD_PIP_STYLE_CHANGE = "3028"

    const val CMD_FORMAT_SD = "3010"

    const val CMD_RESET_DVR = "3011"

    const val CMD_DEF_DISK = "8020"

    const val CMD_RECEIVE_PROGRESS = "8015"

    const val CMD_AUDIO = "2007"
    const val HEARD_DECODE = "11001"

    const val ENABLE_AUTO_BITRATE = "8001"
    const val DISABLE_AUTO_BITRATE = "8000"

    const val MAP_SWITCH = "map_key"

    /**
     * This is a var, so readers get whatever value was last assigned. The default host differs
     * from the one KeepAliveBroadcast builds its requests against.
     */
    var BASE_URL: String = "http://192.168.1.254/"

    /**
     * The camera's push channel (TCP). Like BASE_URL, settings read only here; runs and tests
     * point them at the stand-in on 127.0.0.1.
     */
    @JvmField
    var SOCKET_HOST: String = "192.168.1.254"

    @JvmField
    var SOCKET_PORT: Int = 3333

    /**
     * The other fixed camera address the module names (the socket and keep-alive services' base,
     * and the CGI API); a setting read only here.
     */
    @JvmField
    var GATEWAY_URL: String = "http://192.168.0.1"

    const val ACTION_DOWNLOAD_SERVICE = "android.intent.action.download.service"
    const val ACTION_SOCKET_SERVICE = "android.intent.action.SocketService"
}
