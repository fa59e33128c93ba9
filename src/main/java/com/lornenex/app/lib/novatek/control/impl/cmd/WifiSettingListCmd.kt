/*
 * Builds the Wi-Fi settings screen of a Novatek-based dashcam, plus the option list for any one
 * setting. getDeviceSettingList stores the caller's current-value map, then chains the SD info,
 * menu definition and firmware version requests before buildDeviceSettingList assembles the
 * ordered rows. The menu and the value map are kept in lateinit fields that getSettingList and
 * hardDecodeStatus read later. getDeviceSettingList must therefore run first, and its menu step
 * must finish, before those members are used. Row titles come from a table that maps command codes
 * to string resources, falling back to the name the device sends.
 */
package com.lornenex.app.lib.novatek.control.impl.cmd

import com.lornenex.app.lib.device.module.DeviceSettingItemInfo
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lornenex.app.lib.device.module.ItemType
import com.lornenex.app.lib.device.module.SettingInfo
import com.lornenex.app.lib.device.module.WiFiMenuInfo
import com.lornenex.app.lib.novatek.R
import com.lordenor.lib.net.AbNetDelegate
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * Device action that turns the device's menu description and current values into
 * DeviceSettingItemInfo rows and SettingInfo option lists, implementing DeviceSettingsApi.
 */
class WifiSettingListCmd(builder: AbNetDelegate.Builder) : NovatekDeviceActionImpl(builder),
    DeviceSettingsApi {

    /**
     * Menu definition from the device, assigned inside the getDeviceSettingList chain only after
     * getSettingInfoList emits; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mWifiSettingOptionList: WiFiMenuInfo
    /**
     * Current value of each setting, keyed by command code; each value is compared as a string
     * with the index field of the menu options.
     */
    private lateinit var mSettingValue: Map<String, String>

    private fun getStringRes(resStr: Int): String {
        return mContext.resources.getString(resStr)
    }

    /**
     * Maps a command code to a title resource and returns -1 for unknown codes or null. For
     * example, "2003" gives setting_cyclic_rec and "9999" gives -1, in which case the caller shows
     * the device's own item name. Some codes share a title: "8005" and "8050" both give
     * setting_parking_monitor, and "8060" and "8080" both give SET_SCREEN_AUTO_OFF.
     */
    private fun commandToStringRes(commandCode: String?): Int{
        return when(commandCode){
            "1001" -> R.string.CAPTURE
            "1002" -> R.string.setting_capturesize
            "2002" -> R.string.setting_movie_rec_size
            "2003" -> R.string.setting_cyclic_rec
            "2004" -> R.string.MOVIE_HDR
            "2005" -> R.string.MOVIE_EV
            "2006" -> R.string.MOTION_DET
            "2007" -> R.string.setting_movie_audio
            "2008" -> R.string.setting_dateimprint
            "2009" -> R.string.MAX_RECORD_TIME
            "2011" -> R.string.setting_gsensor_sens
            "2012" -> R.string.SET_AUTO_RECORDING
            "2013" -> R.string.MOVIE_REC_BITRATE
            "2014" -> R.string.MOVIE_LIVEVIEW_BITRATE
            "2015" -> R.string.MOVIE_LIVEVIEW_START
            "2016" -> R.string.MOVIE_RECORDING_TIME
            "2017" -> R.string.MOVIE_REC_TRIGGER_RAWENC
            "2018" -> R.string.MOVIE_GET_RAWENC_JPG
            "1004" -> R.string.FREE_PIC_NUM
            "3001" -> R.string.MODECHANGE
            "3002" -> R.string.QUERY
            "3003" -> R.string.setting_set_ssid
            "3004" -> R.string.setting_set_passphrase
            "3005" -> R.string.SET_DATE
            "3006" -> R.string.SET_TIME
            "3007" -> R.string.POWEROFF
            "3008" -> R.string.setting_language
            "3009" -> R.string.TVFORMAT
            "3010" -> R.string.setting_format_sd
            "3011" -> R.string.setting_reset_dvr
            "3012" -> R.string.setting_fw_version
            "3013" -> R.string.FWUPDATE
            "3014" -> R.string.QUERY_CUR_STATUS
            "3015" -> R.string.FILELIST
            "3016" -> R.string.HEARTBEAT
            "3017" -> R.string.DISK_FREE_SPACE
            "3018" -> R.string.RECONNECT_WIFI
            "3019" -> R.string.GET_BATTERY
            "3020" -> R.string.NOTIFY_STATUS
            "3021" -> R.string.alert_save_setting
            "3022" -> R.string.GET_HW_CAP
            "3023" -> R.string.REMOVE_USER
            "3024" -> R.string.GET_CARD_STATUS
            "3025" -> R.string.GET_DOWNLOAD_URL
            "3026" -> R.string.GET_UPDATEFW_PATH
            "3027" -> R.string.UPLOAD_FILE
            "3028" -> R.string.SET_PIP_STYLE
            "3029" -> R.string.GET_SSID_PASSPHRASE

            "3030" -> R.string.QUERY_MOVIE_SIZE
            "3031" -> R.string.QUERY_MENUITEM
            "3032" -> R.string.SEND_SSID_PASSPHRASE
            "3033" -> R.string.SET_WIFI_CONNECT_MODE


            "8005" -> R.string.setting_parking_monitor
            "8009" -> R.string.setting_speed_format
            "8010" -> R.string.setting_time_zone
            "8014" -> R.string.setting_later_time_closeDvr
            "8016" -> R.string.time_lapse_record
            "8020" -> R.string.select_First_memory
            "8050" -> R.string.setting_parking_monitor
            "8051" -> R.string.SET_VIBRATION_TRIGGER
            "8052" -> R.string.setting_beep_toggle
            "8053" -> R.string.setting_beep_volume
            "8060" -> R.string.SET_SCREEN_AUTO_OFF
            "8064" -> R.string.setting_car_voltage_value
            "8071" -> R.string.seting_stopCar_GSensor
            "8072" -> R.string.EMERGENCY_REC
            "8074" -> R.string.EMERGENCY_REC_STATUS
            "8080" -> R.string.SET_SCREEN_AUTO_OFF
            "8083" -> R.string.MovieCodec

            "00000" -> R.string.setting_dvr_message
            "11111" -> R.string.seting_dvr_updata
            "11117" -> R.string.txt_volume_setting

            "6001" -> R.string.SET_PARKED_REC
            "6002" -> R.string.SET_POWEROFF_TRIGGER

            else -> -1
        }
    }
    /**
     * Emits one value, the entry of mSettingValue under the code for CMD_AUDIO, then completes; it
     * reads only that map, so getDeviceSettingList must have run first.
     */
    override val hardDecodeStatus: Observable<String>
        get() {
            return createObservableOnSubscribe { emitter: ObservableEmitter<String> ->
                val audioStatus = mSettingValue.get(getCmdCode("CMD_AUDIO"))
                // A missing key is reported as "0" rather than as null or an error.
                emitter.onNext(audioStatus ?: "0")
                emitter.onComplete()
            }
        }

    /**
     * Entry point for the settings screen: each step is a separate request, and the rows are only
     * built once the SD info, the menu and the firmware version have all arrived in that order.
     */
    override fun getDeviceSettingList(info: Map<String, String>): Observable<List<DeviceSettingItemInfo>> {
        // Stored before the chain is subscribed, because buildDeviceSettingList and later
        // getSettingList calls look up current values here.
        mSettingValue = info
        // Captured by the retryWhen lambda, so the count persists across resubscriptions of this
        // returned Observable. Each retry resubscribes the whole chain, so the SD info, the menu
        // and the firmware version are all fetched again.
        var retryCount = 0
        // If the menu step emits something other than a WiFiMenuInfo, the cast fails with
        // ClassCastException; that is not a timeout, so it ends the stream without a retry.
        return getSdInfo()
            .flatMap { getSettingInfoList() }
            .flatMap { wiFiMenuInfo ->
                mWifiSettingOptionList = wiFiMenuInfo as WiFiMenuInfo
                getFWVersion(false)
            }
            .flatMap { FWVersionInfo -> buildDeviceSettingList(FWVersionInfo) }
            .retryWhen { observable -> observable.flatMap { e: Throwable ->
                if (retryCount++ < 3) {
                    //发生了错误，我们要重新返回消息
                    if (e is SocketTimeoutException) {
                        // 延时2毫秒再重试
                        Observable.timer(2, TimeUnit.MILLISECONDS)
                    } else {
                        // Any error other than SocketTimeoutException, such as the
                        // NullPointerException from buildDeviceSettingList, ends the stream at
                        // once.
                        Observable.error<Long>(e)
                    }
                } else {
                    // The post-increment lets counts 0, 1 and 2 through, giving three retries; the
                    // fourth failure arrives with a count of 3 and is passed on even if it is a
                    // timeout.
                    Observable.error<Long>(e)
                }
            } }
    }

    /**
     * Writes the value under key "11001" with apply, which saves to disk asynchronously and does
     * not report failure.
     */
    override fun setHardDecode(hardDecode: String) {
        sharedPreferences.edit().putString("11001", hardDecode)
            .apply()
    }

    /**
     * Builds the selectable options of one command code from the stored menu, marking as selected
     * the option whose index equals the current value.
     */
    override fun getSettingList(cmd: String): Observable<ArrayList<SettingInfo>> {
        return createObservableOnSubscribe { emitter: ObservableEmitter<ArrayList<SettingInfo>> ->
            try {
                val settingInfos = ArrayList<SettingInfo>()

                // With no stored value, the option whose index is "0" is marked as selected, if
                // there is one.
                val currentValue = mSettingValue[cmd] ?: "0"

                // If the menu has not been fetched yet, the lateinit access throws; the catch
                // below turns that into onError.
                for (itemInfo in mWifiSettingOptionList.itemList) {
                        // An item whose cmd matches contributes all of its options; if several
                        // items share the code, their options are appended one after another.
                        if (itemInfo.cmd == cmd){
                        for (optionBean in itemInfo.menuList.option) {
                            // Example: with a current value of "1", only the option whose index is
                            // "1" gets true as its fourth argument.
                            settingInfos.add(
                                SettingInfo(
                                    optionBean.id,
                                    itemInfo.cmd,
                                    optionBean.index,
                                    currentValue == optionBean.index,
                                    true
                                )
                            )
                        }}
                }

                // The take-picture setting gets an extra row at position 0 for the
                // SETTING_SS_SWITCH code. That row carries the switch's current value (default
                // "0"), an empty id and a false selected flag.
                if (cmd == getCmdCode("SETTING_SS_TAKE_PICTURE")) {
                    val _cmd = getCmdCode("SETTING_SS_SWITCH")
                    val switchValue = mSettingValue.getOrElse(_cmd) { "0" }
                    settingInfos.add(0, SettingInfo("", _cmd, switchValue, false, true))
                }
                emitter.onNext(settingInfos)
                emitter.onComplete()
            } catch (e: Exception) {
                e.printStackTrace()
                emitter.onError(e)
            }
        }
    }


    /**
     * Assembles rows in a fixed order. First come the SSID, the masked password and divider "2".
     * Then one row per menu item whose current value matches an option, the optional storage
     * section and divider "4". Last come format SD, reset, firmware version and divider "6".
     */
    private fun buildDeviceSettingList(FWVersionInfo: FWVersionInfo): Observable<List<DeviceSettingItemInfo>> {

        return createObservableOnSubscribe { emitter ->
            kotlin.run {
                try {
                    // With no cached Wi-Fi info, the NullPointerException thrown below reaches
                    // onError. It is not a SocketTimeoutException, so the retryWhen in
                    // getDeviceSettingList passes it on without retrying.
                    val settingInfos = mutableListOf<DeviceSettingItemInfo>()

                    //ssid
                    val deviceWiFiInfo = getDeviceWiFiInfoByCache() ?: throw NullPointerException("device wifi is null")
                    // Shows the cached SSID, or an empty string when the cached ssid is null.
                    val ssidInfo = DeviceSettingItemInfo(
                        getCmdCode("CMD_SET_SSID"),
                        getStringRes(R.string.setting_set_ssid),
                        "",
                        false,
                        0,
                        deviceWiFiInfo.ssid ?: "",
                        "",
                        null,
                        ItemType.TXT,
                    )
                    settingInfos.add(ssidInfo)

                    //修改WLAN密码
                    val apPasswordInfo = DeviceSettingItemInfo(
                        getCmdCode("CMD_SET_SSID_PWD"),
                        getStringRes(R.string.setting_set_passphrase),
                        "",
                        false,
                        0,
                        "********",
                        "",
                        null,
                        ItemType.TXT
                    )
                    // The password row always shows the fixed mask "********", not the stored
                    // passphrase.
                    settingInfos.add(apPasswordInfo)

                    // 添加分隔
                    val dividerInfo = DeviceSettingItemInfo(
                        "2",
                        "",
                        "",
                        false,
                        0,
                        "",
                        "",
                        null,
                        ItemType.DIVIDER
                    )
                    // Dividers use literal ids "2", "4", "6" and "7", which are separate from the
                    // command codes used by setting rows.
                    settingInfos.add(dividerInfo)

                    // An item whose current value is missing or matches no option index produces
                    // no row. If several options share the matching index, the item produces one
                    // row for each.
                    mWifiSettingOptionList.itemList.forEach {
                        val index = it.menuList.option.filter { optionBean -> optionBean.index == mSettingValue[it.cmd] }
                            for (optionBean in index) {
                                // motion detection is hidden for this app package
                                if(!(it.cmd == "2006" && mContext.packageName == "com.lornenex.dvr.carnected")){
                                    // Example: cmd "2005" gets the MOVIE_EV string, while a code
                                    // missing from the table keeps the name sent by the device.
                                    val stringRes = commandToStringRes(it.cmd)
                                    val itemTitle = if(stringRes == -1){
                                        it.name
                                    } else{
                                        getStringRes(stringRes)
                                    }
                                    // For this one package, audio (2007) and date imprint (2008)
                                    // are shown as switches; every other item opens an option
                                    // list.
                                    val itemType = if(mContext.packageName == "com.lornenex.app.dvr.third.audi" && (it.cmd == "2007" || it.cmd == "2008")){
                                        ItemType.SWITCH
                                    }else{
                                        ItemType.TXT_ARROW
                                    }
                                    // The row shows the matched option's id (empty if null) and
                                    // carries the item's menuList for the option screen.
                                    val info = DeviceSettingItemInfo(
                                            it.cmd,
                                            itemTitle,
                                            "",
                                            false,
                                            0,
                                            optionBean.id ?: "",
                                            "",
                                            it.menuList,
                                            itemType
                                        )

                                    settingInfos.add(info)
                                }
                            }
                    }

                    // When the SD info is null, neither branch runs and the row list is left as it
                    // is.
                    if (getSdCardInfo() != null){
                        // Example: with two storage options, divider "7" and the memory selection
                        // row "8018" are added; with one or none, the else branch runs instead.
                        if (getSdCardInfo()!!.list.option.size > 1 ) {
                            // 添加提示
                            val deviceRecordingDiskSetInfo = DeviceSettingItemInfo(
                                getCmdCode("CMD_SET_SSID_PWD"),
                                getStringRes(R.string.setting_set_passphrase),
                                "",
                                false,
                                0,
                                "********",
                                "",
                                null,
                                ItemType.TXT
                            )
                            // 添加底部提示view
                            settingInfos.add(
                                DeviceSettingItemInfo(
                                    "7",
                                    "",
                                    "",
                                    false,
                                    0,
                                    "",
                                    "",
                                    null,
                                    ItemType.DIVIDER
                                )
                            )
                            // Row "8018" has no value text and opens the storage selection as an
                            // arrow row.
                            settingInfos.add(
                                DeviceSettingItemInfo(
                                    "8018",
                                    getStringRes(R.string.setting_dvr_memory),
                                    "",
                                    false,
                                    0,
                                    "",
                                    "",
                                    null,
                                    ItemType.TXT_ARROW
                                )
                            )
                        }else{
                            // Removes only the first row whose itemId equals the CMD_DEF_DISK
                            // code, then stops; later rows with the same id stay.
                            var i = 0
                            while (i<settingInfos.size){
                                if(settingInfos[i].itemId == getCmdCode("CMD_DEF_DISK")){
                                    settingInfos.removeAt(i)
                                    break
                                }
                                i++
                            }
                        }
                    }

                    // 添加分隔
                    val deviceItem = DeviceSettingItemInfo(
                        "4",
                        "",
                        "",
                        false,
                        0,
                        "",
                        "",
                        null,
                        ItemType.DIVIDER
                    )
                    // Divider "4" starts the device section, which sits below the menu items and
                    // any storage rows.
                    settingInfos.add(deviceItem)

                    //格式化SD卡
                    settingInfos.add(
                        DeviceSettingItemInfo(
                            getCmdCode("CMD_FORMAT_SD"),
                            getStringRes(R.string.setting_format_sd),
                            "",
                            false,
                            0,
                            "",
                            "",
                            null,
                            ItemType.TXT
                        )
                    )

                    //恢复出厂设置
                    settingInfos.add(
                        DeviceSettingItemInfo(
                            getCmdCode("CMD_RESET_DVR"),
                            getStringRes(R.string.setting_reset_dvr),
                            "",
                            false,
                            0,
                            "",
                            "",
                            null,
                            ItemType.TXT
                        )
                    )

                    // 固件版本号
                    settingInfos.add(
                        DeviceSettingItemInfo(
                            getCmdCode("CMD_FW_VERSION"),
                            getStringRes(R.string.setting_fw_version),
                            "",
                            false,
                            0,
                            FWVersionInfo.fwVersion,
                            "",
                            null,
                            ItemType.TXT
                        )
                    )
                    // 添加底部提示view
                    settingInfos.add(
                        DeviceSettingItemInfo(
                            "6",
                            "",
                            "",
                            false,
                            0,
                            "",
                            "",
                            null,
                            ItemType.DIVIDER
                        )
                    )
                    // The firmware row shows fwVersion from the result of getFWVersion, and the
                    // list is emitted once before the stream completes.
                    emitter.onNext(settingInfos)
                    emitter.onComplete()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The subscriber gets an error, for example when the cached Wi-Fi info is
                    // null, so the retry logic can run.
                    emitter.onError(e)
                }
            }
        }
    }
}
