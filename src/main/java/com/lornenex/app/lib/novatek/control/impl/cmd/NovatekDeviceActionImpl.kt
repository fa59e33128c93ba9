/*
 * Turns device actions into query maps, sends them through an HTTP API to a connected recording
 * device, and parses the replies (mostly XML) into model objects wrapped in RxJava Observables.
 * Most commands go through getCmdParams. There, emitCmdMap turns the action name into a command
 * code through a bundled command database and can check that code against the list of commands the
 * device reported; startQueryDevice then sends it. getDeviceName fills that device command list:
 * it reads the device's Wi-Fi info, checks a key signature, then queries and stores the list.
 * Until that chain succeeds, any command built with relationDvr fails with CmdException. State
 * shared across calls lives in two SQLite databases, the "device_info" preferences, and the
 * pipCount, pipIndex, sdCardPresent and retryCount fields.
 */
package com.lornenex.app.lib.novatek.control.impl.cmd

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import com.lornenex.app.lib.device.db.DaoMaster
import com.lornenex.app.lib.device.db.DaoSession
import com.lornenex.app.lib.device.db.DeviceInfoDao
import com.lornenex.app.lib.device.db.DeviceSQLiteHelper
import com.lornenex.app.lib.device.db.DeviceWiFiInfoDao
import com.lornenex.app.lib.device.db.DvrInfoCmdInfoDao
import com.lornenex.app.lib.device.db.FWVersionInfoDao
import com.lornenex.app.lib.device.exception.CmdException
import com.lornenex.app.lib.device.exception.DeviceException
import com.lornenex.app.lib.device.exception.FileOperationException
import com.lornenex.app.lib.device.exception.NetException
import com.lornenex.app.lib.device.exception.UploadException
import com.lornenex.app.lib.device.exception.VerifyException
import com.lornenex.app.lib.device.module.CmdMode
import com.lornenex.app.lib.device.module.CmdWiFiInfo
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceGPSFileInfo
import com.lornenex.app.lib.device.module.DeviceInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.DvrFileListInfo
import com.lornenex.app.lib.device.module.DvrInfoCmdInfo
import com.lornenex.app.lib.device.module.DvrInfoCmdList
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lornenex.app.lib.device.module.PreviewVideoUrlInfo
import com.lornenex.app.lib.device.module.RecordState
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.module.TFCardInfo
import com.lornenex.app.lib.device.module.WiFiMenuInfo
import com.lornenex.app.lib.device.module.WiFiMenuValueInfo
import com.lornenex.app.lib.novatek.api.NovatekHttpApi
import com.lornenex.app.lib.novatek.db.NovatekDaoMaster
import com.lornenex.app.lib.novatek.db.WiFiCommandDao
import com.lornenex.app.lib.novatek.db.WiFiCommandSQLiteHelper
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.net.NetManagerImpl
import com.lordenor.lib.net.body.UploadFileRequestBody
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import okhttp3.ResponseBody
import org.simpleframework.xml.core.Persister
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.Serializable
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Most override methods differ only in the action name, the isNativeCmd and relationDvr flags, and
 * which parser reads the reply body.
 */
open class NovatekDeviceActionImpl(builder: AbNetDelegate.Builder) : AbNetDelegate(builder), DeviceCommandApi {


    /**
     * Holds "stored_info" (the escaped SD card XML written by parseSdInfo) and "certification"
     * (set after a key match); parseDeviceInfoResult clears the whole file when called with
     * isReset.
     */
    protected val sharedPreferences: SharedPreferences by lazy { mContext.getSharedPreferences("device_info", Context.MODE_PRIVATE) }

    /**
     * Created on the first getApi call and reused for every later request.
     */
    private var api: NovatekHttpApi? = null

    /**
     * 设备是否已报告存在SD卡
     */
    var sdCardPresent: Boolean = false

    /**
     * Camera count taken from the CMD_SENSOR_NUM reply in parseSensorNum; while it is 0 or below,
     * changePip fails without sending anything.
     */
    var pipCount: Int = 0
    /**
     * Seeded from the "3028" entry of the CMD_STATUS map and advanced before each
     * CMD_PIP_STYLE_CHANGE.
     */
    private var pipIndex: Int = 0

    /**
     * Filled on the first getWiFiCommandDao call; backed by the "lornenex" database that
     * copyDatabaseFromAssets puts in place.
     */
    private var wifiCommandDao: WiFiCommandDao? = null

    /**
     * Retry counter shared by retryOnTimeout; deviceTakePicture and setRecordState reset it to 0
     * when they build their chains.
     */
    var retryCount: Int = 0

    /**
     * Session on the "lornenex.db" database that holds device info, Wi-Fi info, firmware versions
     * and the device command list; the four DAO fields below all come from it.
     */
    private val daoSession: DaoSession by lazy {
        val helper = DeviceSQLiteHelper(mContext, "lornenex.db", null)
        val db = helper.writableDatabase
        val daoMaster = DaoMaster(db)
        daoMaster.newSession()
    }

    /**
     * Rows are command codes the device reported through CMD_QRY, each tagged with an SSID;
     * emitCmdMap, emitCmdCheck8011 and emitCmdCheck8018 count matches here.
     */
    private val dvrInfoCmdInfoDao: DvrInfoCmdInfoDao by lazy {
        daoSession.dvrInfoCmdInfoDao
    }

    private val deviceInfoDao: DeviceInfoDao by lazy {
        daoSession.deviceInfoDao
    }

    private val fwVersionInfoDao: FWVersionInfoDao by lazy {
        daoSession.fwVersionInfoDao
    }

    private val deviceWiFiInfoDao: DeviceWiFiInfoDao by lazy {
        daoSession.deviceWiFiInfoDao
    }

    companion object {
        private const val TAG = "DeviceActionImpl"
    }

    override fun clearException() {

    }

    /**
     * Sends the target disk number, then builds the DiskInfo from the cached SD card layout rather
     * than from the reply body.
     */
    override fun changeDisk(targetDisk: Int): Observable<DiskInfo> {
        return getCmdParams("CMD_CHANGE_DISK", par = targetDisk.toString(), relationDvr = true).map {
            parseDiskInfo(targetDisk, it)
        }
    }

    override fun changeMode(mode: CmdMode): Observable<CommonInfo> {
        return getCmdParams("CMD_MODE_CHANGE", par = mode.value, relationDvr = true).map {
            parseDeviceResult(it)
        }
    }

    /**
     * Each call advances pipIndex first and sends the remainder: with pipIndex 1 and pipCount 2
     * the par sent is 2 % 2 = "0", and the next call sends "1".
     */
    override fun changePip() = if (pipCount <= 0) Observable.error<CommonInfo>(CmdException("[CMD_PIP_STYLE_CHANGE] camera count is unknown")) else getCmdParams("CMD_PIP_STYLE_CHANGE", par = "${++pipIndex % pipCount}", relationDvr = true).map {
        parseFreeSpaceResult(it)
    }

    /**
     * Raw code "11118" skips both the command table and the device list check; the reply's Value
     * becomes an Int, or 0 if it is not numeric.
     */
    override fun changeUploadOTA(state: Int): Observable<Int> {
        return getCmdParams("11118", par = state.toString(), isNativeCmd = false, relationDvr = false)
                .map { parseUploadOtaResult(it) }
    }

    /**
     * Raw code "12000" with the caller's number as par; the reply is parsed as CommonInfo.
     */
    override fun deviceKeepAlive(par: Int): Observable<CommonInfo> {
        return getCmdParams("12000", par = par.toString(), isNativeCmd = false, relationDvr = false)
                .map { parseCommonInfoBody(it) }
    }

    /**
     * Sends raw code "11112" with no par or str.
     */
    override fun deviceRestart(): Observable<CommonInfo> {
        return getCmdParams("11112", isNativeCmd = false, relationDvr = false).map {
            parseFormatResult(it)
        }
    }

    override fun deviceSetPwd(str: String): Observable<CommonInfo> {
        return getCmdParams("CMD_SET_SSID_PWD", str = str, relationDvr = true).map {
            parseStatusResult(it)
        }
    }

    /**
     * The caller's cmd is sent without a table lookup, but it must still appear in the device
     * command list because relationDvr is true.
     */
    override fun deviceSetting(cmd: String, par: String, str: String): Observable<CommonInfo> {
        return getCmdParams(cmd, par = par, str = str, isNativeCmd = false, relationDvr = true).map {
            parseTakePictureResult(it)
        }
    }

    /**
     * Resets the shared retry counter so this call gets its own budget of timeout retries.
     */
    override fun deviceTakePicture(): Observable<CommonInfo> {
        retryCount = 0
        return getCmdParams("CMD_TRIGGER_RAW", relationDvr = true).map {
            parseSetSsidResult(it)
        }.retryWhen { retryOnTimeoutSource(it) }
    }

    /**
     * Native command without the device list check, so it can be sent before getDeviceName has
     * filled that list.
     */
    override fun deviceWiFiRestart() = getCmdParams("CMD_RESTART_WIFI", par = "1").map {
        parseConnectResult(it)
    }

    /**
     * 执行文件相关操作指令
     */
    override fun setCommandParameter(parameter: String) = getCmdParams("FILE_OPERATION", str = parameter, relationDvr = true).map {
        parseFileOperationResult(it)
    }

    /**
     * Fails with NetException when requireUseWiFi emits false; otherwise returns the raw reply
     * text of code "11113" for the given file name.
     */
    override fun getFileUrl(fileName: String): Observable<String> {
        return NetManagerImpl.getInstance()
                .requireUseWiFi()
                .flatMap {
                    if (it)
                        getCmdParams("11113", str = fileName, isNativeCmd = false, relationDvr = false)
                    else Observable.error(NetException(""))
                }.map { parseStringBody(it) }
    }

    override fun formatSd(par: String) = getCmdParams("CMD_FORMAT_SD", par = par).map {
        parseRestartResult(it)
    }

    /**
     * Resolves an action name to its code through the command table and throws CmdException when
     * no row matches, the same rule emitCmdMap applies.
     */
    protected fun getCmdCode(action: String): String {
        val command = getWiFiCommandDao().queryBuilder()
                .where(WiFiCommandDao.Properties.ActionName.eq(action))
                .unique() ?: throw CmdException("[$action] is not support")
        return command.actionVal
    }

    /**
     * Side effect: parseSensorNum stores the reply's Value as pipCount.
     */
    override fun getCameraNum(): Observable<CommonInfo> {
        return getCmdParams("CMD_SENSOR_NUM")
                .map { parseSensorNum(it) }
    }

    /**
     * Side effect: parseSettingMap reseeds pipIndex from the reply.
     */
    override fun getDeviceSettingInfo(): Observable<Map<String, String>> {
        return getCmdParams("CMD_STATUS", relationDvr = true).map {
            parseSettingMap(it)
        }
    }

    /**
     * With isReset, the parsed SSID and password become the newest cached Wi-Fi row, which every
     * later SSID-keyed lookup in this class then uses.
     */
    override fun getDeviceWiFiInfo(isReset: Boolean): Observable<DeviceWiFiInfo> {
        return NetManagerImpl.getInstance()
                .requireUseWiFi()
                .flatMap {
                    querySsidAndPwd(it)
                }.map {
                    parseWiFiInfo(isReset, it)
                }
    }

    /**
     * 获取设备连接的wifi信息，包括ssid与密码
     *
     * @return wifi info
     */
    override fun getDeviceWiFiInfoByCache(): DeviceWiFiInfo? {
        // The newest row by Time wins, so the last Wi-Fi info saved is treated as the current
        // device.
        return deviceWiFiInfoDao.queryBuilder()
                .orderDesc(DeviceWiFiInfoDao.Properties.Time)
                .limit(1)
                .unique()
    }

    override fun getFWVersion(isReset: Boolean): Observable<FWVersionInfo> {
        return getCmdParams("CMD_FW_VERSION")
                .map { parseFwVersionInfo(isReset, it) }
    }

    /**
     * Emits the newest stored firmware row by CreateTime; an empty table ends in DeviceException
     * through the same catch.
     */
    override fun getFWVersionByCache() = createObservableOnSubscribe<FWVersionInfo> {
        try {
            val versionInfo = fwVersionInfoDao.queryBuilder()
                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                    .limit(1)
                    .unique()
            if (versionInfo != null) {
                it.onNext(versionInfo)
                it.onComplete()
            } else {
                throw DeviceException()
            }
        } catch (e: Exception) {
            // Once the subscriber has disposed, the error is only printed instead of emitted.
            if (it.isDisposed) {
                e.printStackTrace()
            } else {
                it.onError(e)
            }
        }
    }

    override fun getFileCount(): Observable<Int> {
        return getCmdParams("11115", isNativeCmd = false, relationDvr = false).map {
            parseFileCountResult(it)
        }
    }

    /**
     * The reply is parsed straight into PreviewVideoUrlInfo without escaping ampersands.
     */
    override fun getLiveUrl(): Observable<PreviewVideoUrlInfo> {
        return getCmdParams("CMD_LIVE_URL", relationDvr = true).map {
            parsePreviewVideoUrl(it)
        }
    }

    /**
     * parseParkingFile returns an empty list on any parse error instead of failing the stream.
     */
    override fun getParkingFile(): Observable<DvrFileListInfo> {
        return getCmdParams("8013", isNativeCmd = false, relationDvr = false).map {
            parseParkingFile(it)
        }
    }

    override fun getRecTime(): Observable<Int> {
        return getCmdParams("CMD_RECORDING_TIME").map {
            parseRecTimeResult(it)
        }
    }

    /**
     * The reply to code "11119" goes through the same parser as getFileList.
     */
    override fun getRemotePhotoFileList() =
            getCmdParams("11119", isNativeCmd = false, relationDvr = false).map {
                parseFileList(it)
            }

    /**
     * Reads the XML cached by parseSdInfo, already ampersand-escaped; returns null until an SD
     * info query has stored one.
     */
    override fun getSdCardInfo(): SdCardInfo? {
        val string = sharedPreferences.getString("stored_info", null)
        return if (string != null) {
            Persister().read(SdCardInfo::class.java, string)
        } else null
    }

    override fun getSdCardStatus(): Observable<CommonInfo> {
        //value 为 0 表示没有SD卡
        if (sdCardPresent) {
            // Once a status reply has shown a card, later calls answer status "1" locally without
            // contacting the device.
            return Observable.just(CommonInfo().also { it.status = "1" })
        } else {
            return getCmdParams("CMD_SD_STATUS", relationDvr = true).map {
                parseSdStatusResult(it)
            }
        }

    }

    /**
     * Sends code "8018" only if the device command list contains it; otherwise emits an empty
     * SdCardInfo without a request.
     */
    override fun getSdInfo() =
            createObservableOnSubscribe(::emitCmdCheck8018).flatMap { cmd ->
                queryCardInfo(cmd)
            }

    override fun getSettingInfoList(): Observable<WiFiMenuInfo> {
        return getCmdParams("WIFIAPP_CMD_QUERY_MENUITEM", str = "all", relationDvr = true).map {
            parseWiFiMenu(it)
        }
    }

    /**
     * Emits the mac of the cached device through emitDeviceMac.
     */
    override fun getStatusString(): Observable<String> {
        return createObservableOnSubscribe(::emitDeviceMac)
    }

    /**
     * True only when the stored device command list contains "8011".
     */
    override fun isSupportLock(): Observable<Boolean> {
        return createObservableOnSubscribe(::emitCmdCheck8011)
    }

    /**
     * Sends CMD_WIFI_OPEN; getGpsFileList runs this before requesting the GPS file list.
     */
    override fun stopLivePreview(): Observable<CommonInfo> {
        return getCmdParams("CMD_WIFI_OPEN").map {
            parseWiFiOpenResult(it)
        }
    }

    fun closeWiFi(): Observable<CommonInfo> {
        return getCmdParams("CMD_WIFI_CLOSE").map {
            parseCommonInfoBody(it)
        }
    }

    fun getSdFreeSpace(): Observable<CommonInfo> {
        return getCmdParams("CMD_SD_FREE", relationDvr = true).map {
            parseFreeSpaceResult(it)
        }
    }

    override fun resetFactory(par: String): Observable<CommonInfo> {
        return getCmdParams("CMD_RESET_DVR", par = par).map {
            parseResetResult(it)
        }
    }

    override fun setDeviceSSID(ssid: String): Observable<CommonInfo> {
        return getCmdParams("CMD_SET_SSID", str = ssid, relationDvr = true).map {
            saveSsidResult(ssid, it)
        }
    }

    /**
     * No device command here: emits once after 1500 ms, through the inherited start wrapper.
     */
    override fun setRecordButtonEnable(): Observable<Long> {
        return start(Observable.timer(1500, TimeUnit.MILLISECONDS))
    }

    /**
     * Same retry setup as deviceTakePicture; the RecordState value is sent as par.
     */
    override fun setRecordState(state: RecordState): Observable<CommonInfo> {
        retryCount = 0
        return getCmdParams("CMD_RECORD_TOGGLE", par = state.value.toString(), relationDvr = true)
                .map {
                    parseCommonInfoBody(it)
                }.retryWhen { retryOnTimeoutSource(it) }
    }

    override fun startLivePreview(): Observable<CommonInfo> {
        return getCmdParams("CMD_LIVE_TOGGLE", par = "1").map {
            parseLiveToggleResult(it)
        }
    }

    /**
     * Sends the date first and ignores that reply, then sends the time through setDeviceTime; if
     * the date step fails, the time step never runs.
     */
    override fun syncDate(isAuto: Boolean): Observable<CommonInfo> {
        //CMD_SET_DAY
        val date = Date()
        // The date is sent as a four-digit year, two-digit month and two-digit day joined by
        // dashes.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)
        val dateSrc = format.format(date)
        return getCmdParams("CMD_SET_DAY", str = dateSrc, relationDvr = true).flatMap {
            setDeviceTime(isAuto)
        }
    }

    /**
     * Needs Wi-Fi, packs the file into a one-entry part map, posts it with startUploadOta, then
     * judges the reply text.
     */
    override fun uploadFile(file: File, handler: Handler) =
            NetManagerImpl.getInstance()
                    .requireUseWiFi()
                    .flatMap {
                        if (it) {
                            createObservableOnSubscribe<MutableMap<String, Any>> { e ->
                                try {
                                    val map = LinkedHashMap<String, Any>()
                                    // A missing file, or a path that is a directory, fails here
                                    // with FileNotFoundException before any request is made.
                                    if (!file.isFile) throw FileNotFoundException("${file.absolutePath} is not found")
                                    val body = UploadFileRequestBody(file, handler)
                                    // The map key embeds quote characters and the file's name
                                    // after the literal field name; it is handed to uploadOta
                                    // unchanged.
                                    val name = "fileupload1\";filename=\"${file.name}"
                                    map[name] = body
                                    e.onNext(map)
                                    e.onComplete()
                                } catch (ex: Exception) {
                                    if (e.isDisposed) ex.printStackTrace() else e.onError(ex)
                                }
                            }
                        } else Observable.error(NetException(""))
                    }.flatMap {
                        startUploadOta(it)
                    }.flatMap {
                        createObservableOnSubscribe<Boolean> { e ->
                            try {
                                val s = it.string()
                                // Waits 300 ms on the subscribing thread before reporting the
                                // result.
                                Thread.sleep(300)
                                // Any reply containing "ok", in any letter case, counts as
                                // success; anything else raises UploadException.
                                if (s.contains("ok", true)) {
                                    e.onNext(true)
                                    e.onComplete()
                                } else throw UploadException()
                            } catch (ex: Exception) {
                                if (e.isDisposed) ex.printStackTrace() else e.onError(ex)
                            }
                        }

                    }

    override fun getEventFileList(): Observable<DvrFileListInfo> {
        return getCmdParams("WIFIAPP_CMD_FILELIST", relationDvr = true).map {
            parseEventFileBody(it)
        }
    }

    override fun getTfCardInfo(): Observable<TFCardInfo> {
        return getCmdParams("SETTING_SD_CARD_MANAGER", relationDvr = true)
                .map { parseTfCardInfo(it) }
    }

    /**
     * CMD_WIFI_OPEN must succeed first and its result is discarded; only then is code "10015"
     * sent, which still requires the device command list to contain it.
     */
    override fun getGpsFileList(): Observable<DeviceGPSFileInfo> {
        val stopLivePreview = stopLivePreview()
        return stopLivePreview.flatMap {
            getCmdParams("10015", isNativeCmd = false, relationDvr = true).map { body -> parseGpsFileInfo(body) }
        }
    }

    /**
     * Fetches fresh device info with isReset, which clears the preferences and re-stores the
     * device row, then runs the key check.
     */
    private fun verifyDevice(): Observable<Boolean> {
        return getDeviceInfo(true)
                .flatMap {
                    authorizeDevice(it)
                }
    }

    /**
     * Fails with NetException off Wi-Fi; otherwise sends WIFIAPP_CMD_DEVICE_INFO without the
     * device list check, so it works before CMD_QRY has filled that list.
     */
    override fun getDeviceInfo(isReset: Boolean): Observable<DeviceInfo> {

        return NetManagerImpl.getInstance()
                .requireUseWiFi()
                .flatMap {
                    if (it) {
                        return@flatMap getCmdParams("WIFIAPP_CMD_DEVICE_INFO")
                    } else
                        return@flatMap Observable.error(NetException(""))
                }.map {
                    parseDeviceInfoResult(isReset, it)
                }
    }


    /**
     * A DeviceInfo without cmd fails at once with VerifyException. The timestamp is the current
     * time in whole seconds; it is sent with CMD_DEVICE_AUTTHORIZED and reused locally to rebuild
     * the expected key.
     */
    private fun authorizeDevice(deviceInfo: DeviceInfo): Observable<Boolean> {
        //验证密钥签名
        deviceInfo.cmd ?: return Observable.error(VerifyException("设备验证失败,原因：无法获取设备详情"))
        val timeStamp = (Date().time / 1000).toInt()
        return getCmdParams("CMD_DEVICE_AUTTHORIZED", par = timeStamp.toString())
                .map {
                    parseAuthResult(it)
                }.flatMap {
                    chooseVerifyKey(deviceInfo, timeStamp, it)
                }
    }

    /**
     * Signs with the device mac when present, otherwise with the String field of the device info;
     * the reply's String is the key compared against.
     */
    private fun chooseVerifyKey(deviceInfo: DeviceInfo, timeStamp: Int, commonInfo: CommonInfo): Observable<Boolean> {
        return if (deviceInfo.mac == null) {
            verifyDeviceKey(deviceInfo.string, timeStamp, commonInfo.string)
        } else {
            verifyDeviceKey(deviceInfo.mac, timeStamp, commonInfo.string)
        }
    }

    /**
     * Rebuilds the expected key from the manifest API key, the timestamp and the mac, then
     * compares it with the key the device replied with.
     */
    private fun verifyDeviceKey(mac: String, timeStamp: Int, deviceKey: String): Observable<Boolean> {
        return createObservableOnSubscribe<Boolean> { emitter ->
            try {
                run {
                    val applicationInfo = mContext.packageManager.getApplicationInfo(mContext.packageName, PackageManager.GET_META_DATA)
                    // Read from application meta-data; a missing or empty value fails with a
                    // VerifyException that tells how to declare it.
                    val key = applicationInfo.metaData.getString("com.lornenex.dvr.API_KEY")
                    if (key.isNullOrEmpty()) {
                        return@run emitter.onError(VerifyException("" +
                                "       \n" +
                                "请在AndroidManife中配置<meta-data android:name=\"com.lornenex.dvr.API_KEY\" android:value=\"你的appkey\" /> "))
                    }
                    // Drops a prefix whose length is the timestamp modulo the key length: with
                    // timeStamp 1000 and a 32-character key, 1000 % 32 = 8, so newKey starts at
                    // index 8.
                    val newKey = key.substring(timeStamp % key.length)
                    // If MD5 is unavailable, run exits without emitting, and the onComplete below
                    // ends the stream with no value.
                    val md5 = md5Hex("$timeStamp$mac$newKey") ?: return@run
                    //每3位：MD5两位之间插入一位key，拼成48位校验串
                    val result = CharArray(16 * 3)
                    var z = 0
                    // The full key, not newKey, supplies the inserted characters, so the key needs
                    // at least 16 characters. For example, z = 3 gives result[3] = md5[2],
                    // result[4] = key[1] and result[5] = md5[3].
                    while (z < 16 * 3) {
                        result[z] = md5[z / 3 * 2]
                        result[z + 1] = key[z / 3]
                        result[z + 2] = md5[z / 3 * 2 + 1]
                        z += 3
                    }
                    val r = String(result)
                    // The comparison is exact and case-sensitive; md5Hex yields lowercase hex, so
                    // the device must reply with lowercase digits in those positions.
                    val certification = r == deviceKey
                    if (certification) {
                        // Only a match writes the flag.
                        sharedPreferences.edit().putBoolean("certification", certification).apply()
                        emitter.onNext(certification)
                    } else {
                        return@run emitter.onError(VerifyException("设备验证失败"))
                    }
                }
                emitter.onComplete()
            } catch (e1: PackageManager.NameNotFoundException) {
                emitter.onError(e1)
            } catch (e: Exception) {
                emitter.onError(VerifyException("设备验证失败"))
            }
        }
    }

    /**
     * Returns 32 lowercase hex digits, two per digest byte.
     */
    private fun md5Hex(src: String): String? {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(src.toByteArray(Charsets.UTF_8))
            val bytes = digest.digest()
            val builder = StringBuilder()
            for (b in bytes) {
                var value = b.toInt()
                // Maps signed bytes to 0..255: byte -1 becomes 255, written "ff".
                if (value < 0) {
                    value += 256
                }
                // Pads single-digit values so each byte stays two characters: 5 becomes "05".
                if (value < 16) {
                    builder.append("0")
                }
                builder.append(Integer.toHexString(value))
            }
            return builder.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Sends the range as "Begin:<begin>&End:<end>" under raw code "11116".
     */
    override fun getFileList(begin: Int, end: Int): Observable<DvrFileListInfo> {
        return getCmdParams("11116", str = "Begin:$begin&End:$end", isNativeCmd = false, relationDvr = false)
                .map { parseFileList(it) }
    }

    /**
     * Looks up the device row whose SsId equals the newest cached Wi-Fi SSID; no cached Wi-Fi, or
     * any query error, yields null.
     */
    override fun getCachedDeviceInfo(): DeviceInfo? {
        try {
            val wifi = getDeviceWiFiInfoByCache() ?: throw NullPointerException("device wifi is null")
            return deviceInfoDao.queryBuilder()
                    .where(DeviceInfoDao.Properties.SsId.eq(wifi.ssid))
                    .unique()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Defaults are custom 1, empty par and str (left out of the map), a lookup through the command
     * table, and no device list check. Nothing is built until subscription, so lookup errors
     * arrive as onError.
     */
    protected fun getCmdParams(action: String, custom: Int = 1, par: String = "", str: String = "", isNativeCmd: Boolean = true, relationDvr: Boolean = false): Observable<ResponseBody> {
        return createObservableOnSubscribe<MutableMap<String, Any>> {
            emitCmdMap(isNativeCmd, action, relationDvr, custom, par, str, it)
        }.flatMap {
            return@flatMap startQueryDevice(it)
        }
    }


    /**
     * Sends CMD_FILE_DELETE with the given string as str; parseSyncResult only parses the reply.
     */
    override fun setDataSource(dataSource: String): Observable<CommonInfo> {
        return getCmdParams("CMD_FILE_DELETE", str = dataSource, relationDvr = true).map {
            parseSyncResult(it)
        }
    }

    override fun saveError(e: Throwable?) {

    }

    /**
     * Sends CMD_SET_LOCK_STATE with the given string as str.
     */
    override fun switchDataSource(dataSource: String): Observable<CommonInfo> {
        return getCmdParams("CMD_SET_LOCK_STATE", str = dataSource, relationDvr = true).map {
            parseLockResult(it)
        }
    }

    /**
     * isEnable true sends par "8001" and false sends "8000"; the native command skips the device
     * list check.
     */
    override fun setBitrateAdjust(isEnable: Boolean): Observable<CommonInfo> {
        //参数固定
        return getCmdParams("CMD_BRC_FW_ADJUST", par = if (isEnable) "8001" else "8000")
                .map {
                    parseOpenWiFiResult(it)
                }
    }

    protected fun matcherOf(src: String, pattern: String): Matcher {
        return Pattern.compile(pattern).matcher(src)
    }

    /**
     * Tries a strict XML read first; a reply the parser rejects falls back to pulling Cmd, Status,
     * Value, String, index and versionCode out by tag text.
     */
    protected fun parseCommonInfo(src: String): CommonInfo {
        try {
            return Persister().read(CommonInfo::class.java, src)
        } catch (e: Exception) {
            //some commands response string is illegal format
            e.printStackTrace()
            return CommonInfo().also { result ->
                try {

                    // Each tag pair is found on its own: the text between the end of the first
                    // opening tag and the start of the first closing tag is taken, so
                    // "<Value>3</Value>" gives "3". If the closing tag comes first, substring
                    // throws and the catch below rethrows it.
                    val cmdPatterStart = matcherOf(src, "<Cmd>")
                    val cmdPatterEnd = matcherOf(src, "</Cmd>")
                    if (cmdPatterStart.find() && cmdPatterEnd.find()) {
                        val substring = src.substring(cmdPatterStart.end(), cmdPatterEnd.start())
                        result.cmd = substring
                    }

                    val statusPattern = matcherOf(src, "<Status>")
                    val statusPatternEnd = matcherOf(src, "</Status>")
                    if (statusPattern.find() && statusPatternEnd.find()) {
                        val substring = src.substring(statusPattern.end(), statusPatternEnd.start())
                        result.status = substring
                    }

                    val valuepattern = matcherOf(src, "<Value>")
                    val valuepatternEnd = matcherOf(src, "</Value>")
                    if (valuepattern.find() && valuepatternEnd.find()) {
                        val substring = src.substring(valuepattern.end(), valuepatternEnd.start())
                        result.value = substring
                    }

                    val stringPattern = matcherOf(src, "<String>")
                    val stringPatternEnd = matcherOf(src, "</String>")

                    if (stringPattern.find() && stringPatternEnd.find()) {
                        val substring = src.substring(stringPattern.end(), stringPatternEnd.start())
                        result.string = substring
                    }

                    val indexPattern = matcherOf(src, "<index>")
                    val indexPatternEnd = matcherOf(src, "</index>")

                    // Non-numeric index or versionCode text is printed and ignored, leaving the
                    // default value in the result.
                    if (indexPattern.find() && indexPatternEnd.find()) {
                        try {
                            val substring = src.substring(indexPattern.end(), indexPatternEnd.start())
                            result.index = substring.toInt()
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }

                    val versionPattern = matcherOf(src, "<versionCode>")
                    val versionPatternEnd = matcherOf(src, "</versionCode>")

                    if (versionPattern.find() && versionPatternEnd.find()) {
                        try {
                            val substring = src.substring(versionPattern.end(), versionPatternEnd.start())
                            result.versionCode = substring.toInt()
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }
                } catch (e1: Exception) {
                    throw e1
                }

                getCachedDeviceInfo()?.toString()
            }

        }

    }

    /**
     * Opens the "lornenex" database through readableDb once and keeps the DAO; emitCmdMap copies
     * the database from assets before calling this.
     */
    private fun getWiFiCommandDao(): WiFiCommandDao {
        if (wifiCommandDao == null) {
            val helper = WiFiCommandSQLiteHelper(mContext, "lornenex", null)
            val db = helper.readableDb
            val daoMaster = NovatekDaoMaster(db)
            val daoSession = daoMaster.newSession()
            wifiCommandDao = daoSession.wiFiCommandDao
        }
        return wifiCommandDao!!
    }

    /**
     * Created on first use through the inherited create and reused afterwards.
     */
    private fun getApi(): NovatekHttpApi {

        if (api == null) {
            api = create(NovatekHttpApi::class.java)
        }
        return api!!
    }


    /**
     * Copies the bundled "lornenex" asset into the app's database path in 1024-byte chunks, but
     * only when no file exists there yet; an existing file is kept as it is.
     */
    private fun copyDatabaseFromAssets() {
        val myInput = mContext.assets.open("lornenex");
        val dbFile = mContext.getDatabasePath("lornenex")
        if (!dbFile.exists()) {
            dbFile.parentFile!!.mkdirs();
            val myOutput = FileOutputStream(dbFile);
            val buffer = ByteArray(1024)
            var length = myInput.read(buffer)
            while (length > 0) {
                myOutput.write(buffer, 0, length)
                length = myInput.read(buffer)
            }
            myOutput.flush();
            myOutput.close();
        }
        myInput.close();
    }

    /**
     * Sends the query map through the API's queryDevice call, wrapped by the inherited start.
     */
    private fun startQueryDevice(it: MutableMap<String, Any>) = start(getApi().queryDevice(it))

    private fun startUploadOta(it: MutableMap<String, Any>) = start(getApi().uploadOta(it))

    //去read cmd list
    private fun parseCmdList(it: ResponseBody): MutableList<String> {
        // Reads the body once; a parse failure rethrows the raw text as XmlPullParserException.
        val src = it.string()
        try {
            val cmdList = Persister().read(DvrInfoCmdList::class.java, src)
            // Every stored row is removed here, for every SSID, before saveCmdList inserts the new
            // ones.
            dvrInfoCmdInfoDao.deleteAll()
            return cmdList.cmd
        } catch (e: Exception) {
            throw XmlPullParserException(src)
        }
    }

    /**
     * Appends ":0" when isAuto and ":1" otherwise, so 14:05:09 with isAuto gives "14:05:09:0".
     */
    private fun setDeviceTime(isAuto: Boolean): Observable<CommonInfo> {
        val time = Date()
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINESE)
        val value = if (isAuto) ":0" else ":1"
        val timeStr = timeFormat.format(time) + value
        return getCmdParams("CMD_SET_TIME", str = timeStr, relationDvr = true).map { parseCommonInfoBody(it) }
    }

    private fun parseCommonInfoBody(body: ResponseBody): CommonInfo {
        val src = body.string();
        return parseCommonInfo(src)
    }

    /**
     * verifyDevice must emit before the command list is queried; a verification error ends the
     * chain.
     */
    private fun verifyWiFiThenCmd(wifiInfo: DeviceWiFiInfo): Observable<String> {
        return verifyDevice()
                .flatMap { queryCmdList(wifiInfo, it) }

    }

    /**
     * Fetches CMD_QRY, replaces the stored list and emits "success_novatek" once every row is
     * inserted.
     */
    private fun queryCmdList(wifiInfo: DeviceWiFiInfo, verified: Boolean): Observable<String> {
        return getCmdParams("CMD_QRY")
                .map {
                    parseCmdList(it)
                }.flatMap { cmdList ->
                    val ssId = wifiInfo.ssid
                    saveCmdList(cmdList, ssId)
                }
    }

    private fun saveCmdList(cmdList: MutableList<String>, ssId: String) =
            createObservableOnSubscribe<String> {
                emitCommandsSaved(cmdList, ssId, it)
            }

    /**
     * With isReset, the whole preferences file is cleared and, if a cached Wi-Fi row exists, the
     * device row is saved under that SSID. A parse failure is printed and an empty DeviceInfo is
     * returned instead of an error.
     */
    private fun parseDeviceInfoResult(isReset: Boolean, it: ResponseBody): DeviceInfo {
        val src = it.string()

        try {
            val deviceInfo = Persister().read(DeviceInfo::class.java, src)
            if (isReset) {
                val edit = sharedPreferences.edit()
                edit.clear()
                edit.apply()
                val wifi = getDeviceWiFiInfoByCache()
                if (wifi != null) {
                    deviceInfo.ssId = wifi.ssid
                    deviceInfoDao.insertOrReplace(deviceInfo)
                }

            }
            return deviceInfo
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return DeviceInfo()
    }

    private fun querySsidAndPwd(it: Boolean): Observable<ResponseBody> {
        if (it) {
            return getCmdParams("CMD_SSID_AND_PWD")
        } else {
            return Observable.error(NetException(""))
        }
    }

    /**
     * Emits the mac of the device row matching the newest cached SSID; with no cached Wi-Fi, the
     * NullPointerException goes through the catch.
     */
    private fun emitDeviceMac(it: ObservableEmitter<String>) {
        try {
            val cachedDeviceWiFiInfo = getDeviceWiFiInfoByCache()
            if (cachedDeviceWiFiInfo == null) {
                throw NullPointerException("device wifi is null")
            }
            val ssid = cachedDeviceWiFiInfo.ssid
            val deviceInfo = deviceInfoDao.queryBuilder()
                    .where(DeviceInfoDao.Properties.SsId.eq(ssid))
                    .unique()
            it.onNext(deviceInfo.mac)
        } catch (e: Exception) {
            if (it.isDisposed) e.printStackTrace() else it.onError(e)
        } finally {
            it.onComplete()
        }
    }

    private fun parseFreeSpaceResult(body: ResponseBody): CommonInfo {
        val src = body.string();
        return parseCommonInfo(src)
    }

    private fun parseRestartResult(body: ResponseBody): CommonInfo {
        return parseCommonInfo(body.string())
    }

    /**
     * A body containing "-256" yields an empty SdCardInfo and leaves the cache untouched.
     * Otherwise raw ampersands are escaped and the text is cached under "stored_info" before
     * parsing, so it stays cached even if parsing fails.
     */
    private fun parseSdInfo(body: ResponseBody): SdCardInfo {
        val info = body.string()
        var sdInfo: SdCardInfo
        if (!info.contains("-256")) {
            val src = info.replace("&", "&amp;")
            sharedPreferences
                    .edit()
                    .putString("stored_info", src)
                    .apply()
            sdInfo = Persister().read(SdCardInfo::class.java, src)
        } else {
            sdInfo = SdCardInfo()
        }
        return sdInfo
    }

    private fun parseSdStatusResult(body: ResponseBody): CommonInfo {
        var commonInfo: CommonInfo
        commonInfo = parseCommonInfo(body.string())
        // Any Value other than "0", including a missing one, marks the card present for later
        // getSdCardStatus calls.
        this.sdCardPresent = commonInfo.value != "0"
        return commonInfo
    }

    private fun parseTfCardInfo(body: ResponseBody): TFCardInfo {
        // Raw ampersands are escaped so the XML parser accepts them.
        val src = body.string().replace("&", "&amp;")
        return Persister().read(TFCardInfo::class.java, src)
    }

    private fun parseGpsFileInfo(body: ResponseBody): DeviceGPSFileInfo {
        val src = body.string().replace("&", "&amp;")
        return Persister().read(DeviceGPSFileInfo::class.java, src)

    }

    private fun parseWiFiMenu(body: ResponseBody): WiFiMenuInfo {
        val src = body.string()
        return Persister().read(WiFiMenuInfo::class.java, src)
    }

    private fun parseFileOperationResult(body: ResponseBody): CommonInfo {
        val info = parseCommonInfo(body.string())
        // Only status "-11" fails; every other status passes through.
        if (info.status == "-11") {
            throw FileOperationException(info.status)
        }
        return info
    }

    private fun parseStringBody(body: ResponseBody): String {
        return body.string()
    }

    private fun parseFormatResult(body: ResponseBody): CommonInfo {
        return parseCommonInfo(body.string())
    }

    /**
     * Maps passphrase to password and stamps the current time; the row is stored only with
     * isReset, and parse errors are printed and then propagate.
     */
    private fun parseWiFiInfo(isReset: Boolean, body: ResponseBody): DeviceWiFiInfo {
        try {
            val src = body.string()
            val wifiInfo = Persister().read(CmdWiFiInfo::class.java, src)
            val deviceWiFiInfo = DeviceWiFiInfo()
            deviceWiFiInfo.ssid = wifiInfo.ssid
            deviceWiFiInfo.password = wifiInfo.passphrase
            deviceWiFiInfo.time = System.currentTimeMillis()
            if (isReset) {
                deviceWiFiInfoDao.insertOrReplace(deviceWiFiInfo)
            }
            return deviceWiFiInfo
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
        return DeviceWiFiInfo()
    }

    /**
     * A reply status of "0" renames the newest cached Wi-Fi row to the new SSID; storage errors
     * are printed, and the reply is returned either way.
     */
    private fun saveSsidResult(ssid: String, body: ResponseBody): CommonInfo {
        val info = parseCommonInfo(body.string())
        try {
            if (info.status == "0") {
                val cachedDeviceWiFiInfo = getDeviceWiFiInfoByCache()
                if (cachedDeviceWiFiInfo != null) {
                    cachedDeviceWiFiInfo.ssid = ssid
                    deviceWiFiInfoDao.update(cachedDeviceWiFiInfo)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return info
    }

    private fun parseSetSsidResult(body: ResponseBody): CommonInfo {
        return parseCommonInfo(body.string());
    }

    private fun parseConnectResult(body: ResponseBody): CommonInfo {
        return parseCommonInfo(body.string())
    }

    private fun parseTakePictureResult(body: ResponseBody): CommonInfo {
        val result = body.string();
        return parseCommonInfo(result)
    }

    /**
     * A non-numeric Value leaves pipCount unchanged.
     */
    private fun parseSensorNum(body: ResponseBody): CommonInfo {
        val src = body.string();
        val info = parseCommonInfo(src)
        try {
            pipCount = Integer.parseInt(info.value)
        } catch (e: Exception) {
        }
        return info
    }

    /**
     * Pairs the i-th cmd with the i-th status, and a later duplicate cmd overwrites an earlier
     * one. A missing "3028" entry sets pipIndex to 0; a non-numeric one leaves it unchanged.
     */
    private fun parseSettingMap(body: ResponseBody): MutableMap<String, String> {
        val src = body.string()
        val info = Persister().read(WiFiMenuValueInfo::class.java, src)
        val map = mutableMapOf<String, String>()
        info.cmd.forEachIndexed { index, s ->
            map[s] = info.status[index]
        }
        try {
            val get = map["3028"]
            pipIndex = if (get != null) Integer.parseInt(get) else 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }

    /**
     * Returns -1 when the Value is not a number.
     */
    private fun parseRecTimeResult(body: ResponseBody): Int {
        val src = body.string();
        try {
            return parseCommonInfo(src).value.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }

    /**
     * Version fields come from the reply, and identity fields come from the device row matching
     * the newest cached SSID. If either lookup fails, the error is printed, and the result keeps
     * only the version fields and is not stored.
     */
    private fun parseFwVersionInfo(isReset: Boolean, body: ResponseBody): FWVersionInfo {
        val fwVersionInfo = FWVersionInfo()
        val info = parseCommonInfo(body.string())
        fwVersionInfo.fwVersion = info.string
        fwVersionInfo.versionCode = info.versionCode
        try {
            val cachedDeviceWiFiInfo = getDeviceWiFiInfoByCache()
            if (cachedDeviceWiFiInfo == null) {
                throw NullPointerException("device wifi is null")
            }
            val ssid = cachedDeviceWiFiInfo.ssid
            val deviceInfo = deviceInfoDao.queryBuilder()
                    .where(DeviceInfoDao.Properties.SsId.eq(ssid))
                    .uniqueOrThrow()
            fwVersionInfo.mac = deviceInfo.mac
            fwVersionInfo.cmd = deviceInfo.cmdVer
            fwVersionInfo.chip = deviceInfo.chip
            fwVersionInfo.custCode = deviceInfo.custCode
            fwVersionInfo.brandCode = deviceInfo.brandCode
            fwVersionInfo.createTime = System.currentTimeMillis()
            if (isReset) {
                fwVersionInfoDao.insertOrReplace(fwVersionInfo)
            }
            fwVersionInfoDao.detachAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        return fwVersionInfo
    }

    /**
     * A non-numeric Value counts as 0.
     */
    private fun parseFileCountResult(body: ResponseBody): Int {
        val info = parseCommonInfo(body.string())
        var count: Int
        try {
            count = info.value.toInt()
        } catch (e: Exception) {
            count = 0
        }
        return count
    }

    private fun parseUploadOtaResult(body: ResponseBody): Int {
        val info = parseCommonInfo(body.string())
        var code: Int
        try {
            code = info.value.toInt()
        } catch (e: Exception) {
            code = 0
        }
        return code
    }

    /**
     * Unlike parseEventFileBody and parseFileList, any failure here returns an empty list instead
     * of an error.
     */
    private fun parseParkingFile(body: ResponseBody): DvrFileListInfo {
        try {
            val src = body.string().replace("&", "&amp;")
            return Persister().read(DvrFileListInfo::class.java, src)
        } catch (e: Exception) {
            return DvrFileListInfo()
        }
    }

    private fun parseEventFileBody(body: ResponseBody): DvrFileListInfo {
        val src = body.string().replace("&", "&amp;")
        return Persister().read(DvrFileListInfo::class.java, src)
    }

    private fun parseFileList(body: ResponseBody): DvrFileListInfo {
        val src = body.string().replace("&", "&amp;")
        return Persister().read(DvrFileListInfo::class.java, src)
    }

    //仅超时异常重试，最多3次
    private fun retryOnTimeout(throwable: Observable<Throwable>) = throwable.flatMap<Serializable> {
        // The counter rises on every error, timeout or not. Starting from 0, three timeouts are
        // retried and the fourth error passes on; each retry waits 2 milliseconds.
        if (retryCount++ < 3) {
            if (it is SocketTimeoutException) {
                Observable.timer(2, TimeUnit.MILLISECONDS)
            } else Observable.error<Throwable>(it)
        } else Observable.error<Throwable>(it)
    }

    private fun retryOnTimeoutSource(it: Observable<Throwable>): ObservableSource<Serializable> {
        return retryOnTimeout(it)
    }

    /**
     * Inserts one row per code with the given SSID, then emits "success_novatek"; if an insert
     * fails, the error is emitted and the earlier rows stay stored.
     */
    private fun emitCommandsSaved(cmdList: MutableList<String>, ssId: String, it: ObservableEmitter<String>) {
        try {
            cmdList.forEach {
                val info = DvrInfoCmdInfo()
                info.cmd = it
                info.ssid = ssId
                dvrInfoCmdInfoDao.insert(info)
            }
            it.onNext("success_novatek")
            it.onComplete()
        } catch (e: Exception) {
            e.printStackTrace()
            it.onError(e)
        }
    }

    private fun parseOpenWiFiResult(body: ResponseBody) = parseCommonInfo(body.string())

    private fun parseLiveToggleResult(body: ResponseBody) = parseCommonInfo(body.string())

    private fun parseResetResult(body: ResponseBody) = parseCommonInfo(body.string())

    private fun parseStatusResult(body: ResponseBody) = parseCommonInfo(body.string())

    private fun parseLockResult(body: ResponseBody) = parseCommonInfo(body.string())

    private fun parseWiFiOpenResult(body: ResponseBody) = parseCommonInfo(body.string())

    private fun parseDeviceResult(body: ResponseBody) = parseCommonInfo(body.string())

    private fun parseSyncResult(body: ResponseBody) = parseCommonInfo(body.string())

    private fun parsePreviewVideoUrl(body: ResponseBody) =
            Persister().read(PreviewVideoUrlInfo::class.java, body.string())

    /**
     * Fills the device command list: reads and stores the device Wi-Fi info, checks the device
     * key, then stores the CMD_QRY list, emitting "success_novatek" on success.
     */
    override fun getDeviceName() = getDeviceWiFiInfo(true).flatMap {
        verifyWiFiThenCmd(it)
    }

    /**
     * An empty code means the device list lacks the command, so an empty SdCardInfo is emitted
     * without a request. Otherwise the map is sent directly, skipping emitCmdMap's asset copy and
     * checks.
     */
    private fun queryCardInfo(it: String): Observable<SdCardInfo> {
        return if (it.isEmpty()) {
            Observable.just(SdCardInfo())
        } else {
            val params = LinkedHashMap<String, Any>()
            params.put("custom", 1)
            params.put("cmd", it)
            startQueryDevice(params)
                    .map { parseSdInfo(it) }
        }
    }

    /**
     * Multiple disks only when the cached layout lists more than one option. The option whose type
     * equals targetDisk becomes curDisk, and every other option overwrites targetDisk and
     * targetDiskName: with types 0 and 1 and targetDisk 1, type 0 becomes the target. Errors are
     * printed and the partly filled DiskInfo is returned.
     */
    private fun parseDiskInfo(targetDisk: Int, it: ResponseBody): DiskInfo {
        val diskInfo = DiskInfo()
        try {
            val partitionSdCardInfo = getSdCardInfo();
            diskInfo.setHasMultiDisk(partitionSdCardInfo != null && getSdCardInfo()!!.list.option.size > 1)
            if (diskInfo.isHasMultiDisk) {
                val option = getSdCardInfo()!!.list.option
                option.forEach {
                    if (it.type == targetDisk) {
                        diskInfo.curDisk = it.driver
                    } else {
                        diskInfo.targetDisk = it.driver
                        diskInfo.targetDiskName = it.name
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return diskInfo
    }

    private fun parseAuthResult(body: ResponseBody) = parseCommonInfo(body.string())

    /**
     * Runs on subscription. The asset copy comes before the command table is opened, and the name
     * lookup comes before the device list check, so that check sees the resolved code.
     */
    private fun emitCmdMap(isNativeCmd: Boolean, action: String, relationDvr: Boolean, custom: Int, par: String, str: String, it: ObservableEmitter<MutableMap<String, Any>>) {
        var cmd = action
        try {
            copyDatabaseFromAssets()
            val map = mutableMapOf<String, Any>()
            if (isNativeCmd) {
                //从数据库中查询action指令
                val query = getWiFiCommandDao().queryBuilder()
                        .where(WiFiCommandDao.Properties.ActionName.eq(cmd)).unique() ?: throw CmdException("[$cmd] is not support")
                val value = query.actionVal
                cmd = value
            }

            if (relationDvr) {
                //如果是自己的cmd指令，那么需要查询设备是否做过对应cmd命令的验证
                val count = dvrInfoCmdInfoDao.queryBuilder()
                        .where(DvrInfoCmdInfoDao.Properties.Cmd.eq(cmd)).count()
                // The code must appear in the list that getDeviceName stored; until then, every
                // relationDvr command fails here.
                if (count == 0L) throw CmdException("[$cmd] is not support")
            }


            map.put("custom", custom)
            map.put("cmd", cmd)
            // Empty par or str is left out: getFileList(0, 9) yields custom 1, cmd "11116" and str
            // "Begin:0&End:9", with no par.
            if (par.isNotEmpty()) {
                map.put("par", par)

            }
            if (str.isNotEmpty()) {
                map.put("str", str)

            }
            it.onNext(map)
            it.onComplete()
        } catch (e: Exception) {
            getCachedDeviceInfo()?.toString()
            if (it.isDisposed) e.printStackTrace() else it.onError(e)
        }
    }

    /**
     * Emits whether the stored device list contains "8011".
     */
    private fun emitCmdCheck8011(it: ObservableEmitter<Boolean>) {
        try {
            val count = dvrInfoCmdInfoDao.queryBuilder()
                    .where(DvrInfoCmdInfoDao.Properties.Cmd.eq("8011")).count()
            it.onNext(count > 0)
            it.onComplete()
        } catch (e: Exception) {
            it.onError(e)
        }
    }

    /**
     * Emits "8018" when the stored list contains it, otherwise an empty string, which
     * queryCardInfo treats as not supported.
     */
    private fun emitCmdCheck8018(it: ObservableEmitter<String>) {
        try {
            val count = dvrInfoCmdInfoDao.queryBuilder()
                    .where(DvrInfoCmdInfoDao.Properties.Cmd.eq("8018")).count()
            if (count == 0L) {
                it.onNext("");
            } else {
                it.onNext("8018")
            }
            it.onComplete()
        } catch (e: Exception) {
            it.onError(e)
        }
    }


}
