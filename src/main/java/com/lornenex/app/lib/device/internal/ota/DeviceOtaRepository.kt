/*
 * Runs the firmware over-the-air update flow against a local database and an update web service.
 * The newest firmware record, ordered by CreateTime, is the anchor for every step: its MAC selects
 * the matching device version row. searchUpgrade(true) fetches a remote version and stores it with
 * that MAC. The download, verify and finish methods later read that stored row and build the local
 * file name from its download URL. Each public method except setVersionIgnore returns an
 * Observable whose body runs on subscription. Failures go to onError while the subscriber is still
 * attached, and are only printed after disposal.
 */
package com.lornenex.app.lib.device.internal.ota

import android.os.Environment

import com.lornenex.app.lib.device.config.DeviceConstants
import com.lornenex.app.lib.device.db.DaoMaster
import com.lornenex.app.lib.device.db.DaoSession
import com.lornenex.app.lib.device.db.DeviceFileInfoDao
import com.lornenex.app.lib.device.db.DeviceInfoDao
import com.lornenex.app.lib.device.db.DeviceManagerInfoDao
import com.lornenex.app.lib.device.db.DeviceSQLiteHelper
import com.lornenex.app.lib.device.db.DeviceVersionInfoDao
import com.lornenex.app.lib.device.db.DeviceWiFiInfoDao
import com.lornenex.app.lib.device.db.FWVersionInfoDao
import com.lornenex.app.lib.device.exception.DeviceException
import com.lornenex.app.lib.device.exception.OTAFileNotFoundException
import com.lornenex.app.lib.device.exception.OTAUpdateException
import com.lornenex.app.lib.device.exception.OTAVerifyException
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.DeviceInfo
import com.lornenex.app.lib.device.module.DeviceManagerInfo
import com.lornenex.app.lib.device.module.DeviceVersionInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lornenex.app.lib.device.utils.HexDigestUtils
import com.lordenor.lib.net.AbNetDelegate

import io.reactivex.rxjava3.core.Observable

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.LinkedHashMap

/**
 * The DAO and API fields below are all created on first use. Creating the repository therefore
 * opens no database and makes no network call.
 */
class DeviceOtaRepository(builder: AbNetDelegate.Builder) :
    AbNetDelegate(builder), DeviceDownloadManager {
    /**
     * Opens "lornenex.db" for writing the first time any DAO is touched. Kotlin's default lazy is
     * synchronized, so concurrent subscribers share one session.
     */
    private val daoSessionLazy = lazy {
        val helper = DeviceSQLiteHelper(mContext, "lornenex.db", null)
        val db = helper.writableDatabase
        val daoMaster = DaoMaster(db)
        daoMaster.newSession()
    }
    /**
     * Each DAO lazy reads daoSession, so whichever DAO is used first also triggers the database
     * open above.
     */
    private val deviceVersionInfoDaoLazy = lazy {
        daoSession.deviceVersionInfoDao
    }
    private val fwVersionInfoDaoLazy = lazy {
        daoSession.fwVersionInfoDao
    }
    private val deviceInfoDaoLazy = lazy {
        daoSession.deviceInfoDao
    }
    private val deviceFileInfoDaoLazy = lazy {
        daoSession.deviceFileInfoDao
    }
    private val deviceWiFiInfoDaoLazy = lazy {
        daoSession.deviceWiFiInfoDao
    }
    private val deviceManagerInfoDaoLazy = lazy {
        daoSession.deviceManagerInfoDao
    }

    /**
     * Delegating getters let the rest of the class use plain property names while keeping the lazy
     * initialisation.
     */
    private val daoSession: DaoSession
        get() = daoSessionLazy.value


    private val deviceInfoDao: DeviceInfoDao
        get() = deviceInfoDaoLazy.value

    private val deviceManagerInfoDao: DeviceManagerInfoDao
        get() = deviceManagerInfoDaoLazy.value

    private val deviceWiFiInfoDao: DeviceWiFiInfoDao
        get() = deviceWiFiInfoDaoLazy.value

    private val fWVersionInfoDao: FWVersionInfoDao
        get() = fwVersionInfoDaoLazy.value

    private val deviceFileInfoDao: DeviceFileInfoDao
        get() = deviceFileInfoDaoLazy.value

    private val deviceVersionInfoDao: DeviceVersionInfoDao
        get() = deviceVersionInfoDaoLazy.value

    /**
     * Filled by apiServices through create on first access and reused for later remote searches.
     */
    private var apiService: UpgradeInfoApi? = null

    private val apiServices: UpgradeInfoApi
        get() {
            if (apiService == null) {
                apiService = create(UpgradeInfoApi::class.java)
            }
            return apiService!!
        }

    /**
     * Newest Wi-Fi row by Time. It is null when the table is empty, which deviceDownloadSsid
     * checks explicitly.
     */
    private val wifiInfo: DeviceWiFiInfo?
        get() = deviceWiFiInfoDao.queryBuilder()
            .orderDesc(DeviceWiFiInfoDao.Properties.Time).limit(1).unique()

    /**
     * Emits the SSID of the newest Wi-Fi row and then completes.
     */
    override val wifiSsid: Observable<String>
        get() = createObservableOnSubscribe<String> { emitter ->
            try {
                // With an empty table the query yields null and reading ssid throws. The catch
                // then routes that to onError.
                val wifi = deviceWiFiInfoDao.queryBuilder()
                    .orderDesc(DeviceWiFiInfoDao.Properties.Time).limit(1)
                    .unique()
                emitter.onNext(wifi.ssid)
                emitter.onComplete()
            } catch (e: Exception) {
                // Errors reach the emitter only if it is not disposed. Otherwise they are printed,
                // because a disposed emitter no longer delivers them.
                if (!emitter.isDisposed) emitter.onError(e) else {
                    e.printStackTrace()
                }
            }
        }


    /**
     * Resolves the downloaded firmware file through two lookups: newest firmware, then the device
     * version row with the same MAC. It emits the file only if it already exists.
     */
    override fun getUpgradeFile(): Observable<File> {
        return createObservableOnSubscribe<File> { emitter ->
            try {
                // list() followed by [0] throws when the firmware table is empty. That failure,
                // like a missing version row, ends as onError.
                val versionInfoList = fWVersionInfoDao
                    .queryBuilder()
                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                    .limit(1).list()
                val versionInfo = deviceVersionInfoDao
                    .queryBuilder()
                    .where(
                        DeviceVersionInfoDao.Properties.Mac.eq(
                            versionInfoList[0].mac
                        )
                    ).unique()
                // The file name is everything after the last slash. Example: "x/y/fw_2.bin" has
                // its last slash at 3, so substring(4, 12) gives "fw_2.bin". A URL with no slash
                // gives 0 and keeps the whole string.
                val firstFlag = versionInfo.downloadUrl.lastIndexOf(
                    "/"
                ) + 1
                val lastFlag = versionInfo.downloadUrl.length
                val name = versionInfo.downloadUrl.substring(
                    firstFlag,
                    lastFlag
                )
                // Resolves to the app's external Downloads directory plus "ota/<name>". The same
                // layout is rebuilt in every method that touches update files.
                val file = File(
                    mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    File.separator + "ota"
                            + File.separator + name
                )
                // Only a regular file counts. A missing path or a directory raises
                // OTAFileNotFoundException.
                if (file.isFile) {
                    emitter.onNext(file)
                    emitter.onComplete()
                } else {
                    throw OTAFileNotFoundException()
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e) else {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Emits true only when all three checks pass. The given SSID must equal the newest Wi-Fi SSID.
     * The given versionCode must equal the newest firmware's. The given MAC must equal the MAC of
     * the device row found for them. A missing row produces an error rather than false.
     */
    override fun deviceVerify(
        deviceInfo: DeviceInfo,
        versionInfo: FWVersionInfo,
        wifiInfo: DeviceWiFiInfo
    ): Observable<Boolean> {
        return createObservableOnSubscribe<Boolean> { emitter ->
            try {
                val wifi = deviceWiFiInfoDao.queryBuilder()
                    .orderDesc(DeviceWiFiInfoDao.Properties.Time).limit(1)
                    .unique()
                val lastVersion = fWVersionInfoDao.queryBuilder()
                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                    .limit(1).unique()
                // Both conditions in where must hold. The device row has to carry the newest
                // firmware MAC and the newest Wi-Fi SSID together.
                val device = deviceInfoDao.queryBuilder()
                    .where(
                        DeviceInfoDao.Properties.MAC.eq(lastVersion.mac),
                        DeviceInfoDao.Properties.SsId.eq(wifi.ssid)
                    ).unique()
                if (wifiInfo.ssid == wifi.ssid && versionInfo.versionCode == lastVersion.versionCode && deviceInfo.mac == device.mac) {
                    emitter.onNext(true)
                } else {
                    emitter.onNext(false)
                }
                emitter.onComplete()
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e) else {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Runs the same three lookups as deviceVerify, so any missing row still ends in onError. The
     * emitted value depends only on the MAC comparison.
     */
    override fun lastDeviceVerify(
        deviceInfo: DeviceInfo,
        versionInfo: FWVersionInfo,
        wifiInfo: DeviceWiFiInfo
    ): Observable<Boolean> {
        return createObservableOnSubscribe<Boolean> { emitter ->
            try {
                val wifi = deviceWiFiInfoDao.queryBuilder()
                    .orderDesc(DeviceWiFiInfoDao.Properties.Time).limit(1)
                    .unique()
                val lastVersion = fWVersionInfoDao.queryBuilder()
                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                    .limit(1).unique()
                val device = deviceInfoDao.queryBuilder()
                    .where(
                        DeviceInfoDao.Properties.MAC.eq(lastVersion.mac),
                        DeviceInfoDao.Properties.SsId.eq(wifi.ssid)
                    ).unique()
                if (deviceInfo.mac == device.mac) {
                    emitter.onNext(true)
                } else {
                    emitter.onNext(false)
                }
                emitter.onComplete()
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e) else {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Completes an update: it cleans the ota folder, then confirms the stored remote version
     * matches the installed one before clearing the update tables.
     */
    override fun finishUpgrade(
        versionInfo: FWVersionInfo
    ): Observable<Boolean> {
        return createObservableOnSubscribe<Boolean> { emitter ->
            try {
                val lastVersion = fWVersionInfoDao.queryBuilder()
                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                    .limit(1).unique()
                val remoteVersion = deviceVersionInfoDao.queryBuilder()
                    .where(DeviceVersionInfoDao.Properties.Mac.eq(lastVersion.mac))
                    .unique()
                // deleteOnExit only schedules removal for when the VM exits. The files stay on
                // disk while the app runs.
                val folder = File(
                    mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    File.separator + "ota"
                )
                // listFiles returns null when the folder is missing, so the guard skips the loop
                // in that case.
                val files = folder.listFiles()
                if (!files.isNullOrEmpty()) {
                    for (file in files) {
                        if (file.isFile) {
                            file.deleteOnExit()
                        }
                    }
                }
                // Example: stored remote versionCode 13 and passed versionCode 13 clear four
                // tables and emit true. The Wi-Fi and manager tables are kept. Any other pair
                // raises OTAUpdateException and leaves every table as it was.
                if (remoteVersion.versionCode == versionInfo.versionCode) {
                    fWVersionInfoDao.deleteAll()
                    deviceInfoDao.deleteAll()
                    deviceVersionInfoDao.deleteAll()
                    deviceFileInfoDao.deleteAll()
                    emitter.onNext(true)
                    emitter.onComplete()
                } else throw OTAUpdateException()
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e) else {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Runs synchronously and marks the device version row for the newest firmware MAC with
     * isIgnore = 1. It does nothing when either row is missing, and any exception is only printed.
     */
    override fun setVersionIgnore() {
        try {
            val device = fWVersionInfoDao.queryBuilder().orderDesc(
                FWVersionInfoDao.Properties.CreateTime
            )
                .limit(1).unique()
            if (device != null) {
                val version = deviceVersionInfoDao.queryBuilder()
                    .where(DeviceVersionInfoDao.Properties.Mac.eq(device.mac))
                    .unique()
                if (version != null) {
                    version.isIgnore = 1
                    deviceVersionInfoDao.update(version)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * In remote mode it asks the server for a newer version and stores it. In local mode it reads
     * the stored version. An empty DeviceVersionInfo means "no update" in both modes.
     */
    override fun searchUpgrade(isRemote: Boolean): Observable<DeviceVersionInfo> {
        return if (isRemote) {
            createObservableOnSubscribe<Map<String, Any>> { emitter ->
                try {
                    // Insertion order is kept, so the six request parameters are sent in the order
                    // written below.
                    val endParams: MutableMap<String, Any> = LinkedHashMap()
                    val versionInfo = fWVersionInfoDao.queryBuilder()
                        .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                        .limit(1).unique()
                    // Without a firmware record there is nothing to query with, so DeviceException
                    // ends the stream before any request.
                    if (versionInfo != null) {
                        endParams["custCode"] = versionInfo.custCode
                        endParams["versionCode"] = versionInfo.versionCode
                        endParams["chip"] = versionInfo.chip
                        endParams["mac"] = versionInfo.mac
                        endParams["brandCode"] = versionInfo.brandCode
                        endParams["cmdVer"] = versionInfo.cmd
                    } else throw DeviceException()
                    emitter.onNext(endParams)
                    emitter.onComplete()
                } catch (e: Exception) {
                    if (!emitter.isDisposed) emitter.onError(e) else {
                        e.printStackTrace()
                    }
                }
            }
                .flatMap { endParams ->
                    start(apiServices.getUpgradeInfo(endParams))
                        .map { t ->
                            try {
                                // A 204 response emits the empty object and leaves any stored
                                // version row untouched.
                                if (t.code == 204) {
                                    return@map DeviceVersionInfo()
                                }
                                // If the response has no data, every stored version row is deleted
                                // so later local searches also report no update. A data value of
                                // another type throws in the cast, and the outer catch turns it
                                // into the empty object.
                                val versionInfo =
                                    t.data as DeviceVersionInfo? ?: run {
                                        deviceVersionInfoDao.deleteAll()
                                        return@map DeviceVersionInfo()
                                    }
                                // Attaches the newest firmware MAC and its versionCode as
                                // oldVersionCode. This is what lets later methods find the row by
                                // MAC.
                                val endVersion = fWVersionInfoDao.queryBuilder()
                                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                                    .limit(1).unique()
                                // A failure while reading the firmware row or saving is only
                                // printed. The server's version is still emitted, but it is not
                                // stored.
                                try {
                                    val oldVersionCode =
                                        endVersion.versionCode
                                    val mac = endVersion.mac
                                    versionInfo.mac = mac
                                    versionInfo.oldVersionCode = oldVersionCode
                                    deviceVersionInfoDao.insertOrReplace(versionInfo)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // Any other exception in this map block becomes an empty object
                                // instead of an error.
                                versionInfo
                            } catch (e: Exception) {
                                e.printStackTrace()
                                DeviceVersionInfo()
                            }
                        }
                }
        } else {
            // Emits the stored version only when it differs from the installed firmware. Example:
            // installed versionCode 12 and stored 13 emit the stored row. 12 and 12, or no stored
            // row, emit the empty object.
            createObservableOnSubscribe<DeviceVersionInfo> { emitter ->
                try {
                    val versionInfo = fWVersionInfoDao.queryBuilder()
                        .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                        .limit(1).unique()
                    if (versionInfo == null) {
                        emitter.onNext(DeviceVersionInfo())
                        emitter.onComplete()
                    } else {
                        val versionInfoCur = deviceVersionInfoDao.queryBuilder()
                            .where(
                                DeviceVersionInfoDao.Properties.Mac.eq(
                                    versionInfo.mac
                                )
                            ).unique()
                        if (versionInfoCur != null) if (versionInfo.versionCode == versionInfoCur.versionCode) emitter.onNext(
                            DeviceVersionInfo()
                        ) else emitter.onNext(versionInfoCur) else emitter.onNext(DeviceVersionInfo())
                        emitter.onComplete()
                    }
                } catch (e: Exception) {
                    if (!emitter.isDisposed) emitter.onError(e) else {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Checks the device-side image, meaning the name with ".bin" replaced by "_ota.bin" (for
     * example "fw_2.bin" becomes "fw_2_ota.bin"). replace changes every occurrence of ".bin". It
     * never emits false: success emits true, and every failure is an error.
     */
    override fun verifyDeviceOTA(): Observable<Boolean> {
        return createObservableOnSubscribe<Boolean> { emitter ->
            try {
                val versionInfo = fWVersionInfoDao.queryBuilder()
                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                    .limit(1).unique()
                val versionInfoCur = deviceVersionInfoDao.queryBuilder()
                    .where(
                        DeviceVersionInfoDao.Properties.Mac.eq(
                            versionInfo.mac
                        )
                    ).unique()
                val firstFlag = versionInfoCur.downloadUrl.lastIndexOf(
                    "/"
                ) + 1
                val lastFlag = versionInfoCur.downloadUrl.length
                val name = versionInfoCur.downloadUrl.substring(
                    firstFlag,
                    lastFlag
                )
                val otaFileName = name.replace(".bin", "_ota.bin")
                val file = File(
                    mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    File.separator + "ota"
                            + File.separator + otaFileName
                )
                if (file.isFile) {
                    // The hex digest must equal the stored fileCode. On a match the file is
                    // deleted before true is emitted, so a second call finds no file and fails.
                    val checkSum = HexDigestUtils.digestHex(FileInputStream(file))
                    if (checkSum == versionInfoCur.fileCode) {
                        file.delete()
                        emitter.onNext(true)
                        emitter.onComplete()
                    } else {
                        throw OTAVerifyException()
                    }
                } else {
                    throw OTAVerifyException()
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e) else {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Prepares a phone-side download. It clears the file-info table and tidies the ota folder,
     * then inserts one pending download record for the stored version's URL. It emits 0 once.
     */
    override fun startDownloadUpgradeFile(): Observable<Int> {
        return createObservableOnSubscribe<Int> { emitter ->
            try {
                deviceFileInfoDao.deleteAll()
                val tempFolder = File(
                    mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    File.separator + "ota"
                )
                // First removes every name ending in "temp". If more than one file still remains,
                // it removes them all. Example: a.bin, b_ota.bin and c.temp leave two files after
                // the first pass, so both go. a.bin alone is kept.
                if (tempFolder.exists()) {
                    val tempFiles = tempFolder.listFiles()
                    if (tempFiles != null) {
                        for (file in tempFiles) {
                            if (file.name.endsWith("temp")) {
                                file.delete()
                            }
                        }
                    }
                    if ((tempFolder.listFiles()?.size ?: 0) > 1) {
                        val files = tempFolder.listFiles()
                        if (files != null) {
                            for (file in files) {
                                file?.delete()
                            }
                        }
                    }
                }
                val versionInfoList = fWVersionInfoDao
                    .queryBuilder()
                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                    .limit(1).list()
                val versionInfo = deviceVersionInfoDao
                    .queryBuilder()
                    .where(
                        DeviceVersionInfoDao.Properties.Mac.eq(
                            versionInfoList[0].mac
                        )
                    ).unique()
                val firstFlag = versionInfo.downloadUrl.lastIndexOf(
                    "/"
                ) + 1
                val lastFlag = versionInfo.downloadUrl.length
                val name = versionInfo.downloadUrl.substring(
                    firstFlag,
                    lastFlag
                )
                val file = File(
                    mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    File.separator + "ota"
                            + File.separator + name
                )
                // An existing copy is only scheduled for deletion at VM exit, so it stays on disk
                // during this run.
                if (file.isFile) file.deleteOnExit()
                // This record uses the raw download URL, the plain file name and id 0.
                // startDeviceDownloadUpgradeFile writes id 5 with a different path and name.
                val fileInfo = DeviceFileInfo()
                fileInfo.absolutePath = versionInfo.downloadUrl
                fileInfo.name = name
                fileInfo.fileType = 2
                fileInfo.viewType = 2
                fileInfo.id = 0L
                fileInfo.use = 2
                fileInfo.downloadState = 0
                fileInfo.time = System.currentTimeMillis()
                deviceFileInfoDao.insertOrReplace(fileInfo)
                // Sets useNet to 1 for this download path; the device path sets 0. When no manager
                // row exists, one is created with a time-based id. Errors here are swallowed so
                // the download record above still stands.
                try {
                    val manager = deviceManagerInfoDao.queryBuilder().limit(1).unique()
                    if (manager == null) {
                        val deviceManagerInfo = DeviceManagerInfo()
                        deviceManagerInfo.id = System.currentTimeMillis()
                        deviceManagerInfo.useNet = 1
                        deviceManagerInfoDao.insertOrReplace(deviceManagerInfo)
                    } else {
                        manager.useNet = 1
                        deviceManagerInfoDao.update(manager)
                    }
                } catch (e: Exception) {
                }
                // Clearing the session drops cached entities, so later reads see the rows written
                // here rather than stale copies.
                daoSession.clear()
                emitter.onNext(0)
                emitter.onComplete()
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e) else {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Emits the newest Wi-Fi SSID only after the downloaded plain file's digest matches the stored
     * fileCode.
     */
    override val deviceDownloadSsid: Observable<String>
        get() = createObservableOnSubscribe<String> { emitter ->
            try {
                val versionInfoList = fWVersionInfoDao
                    .queryBuilder()
                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                    .limit(1).list()
                val versionInfo = deviceVersionInfoDao
                    .queryBuilder()
                    .where(
                        DeviceVersionInfoDao.Properties.Mac.eq(
                            versionInfoList[0].mac
                        )
                    ).unique()
                val firstFlag = versionInfo.downloadUrl.lastIndexOf(
                    "/"
                ) + 1
                val lastFlag = versionInfo.downloadUrl.length
                val name = versionInfo.downloadUrl.substring(
                    firstFlag,
                    lastFlag
                )
                val file = File(
                    mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    File.separator + "ota"
                            + File.separator + name
                )
                // The digest is computed before the isFile check. A missing file therefore makes
                // FileInputStream throw, and the catch sends that to onError.
                val checkSumSource = HexDigestUtils.digestHex(FileInputStream(file))
                if (checkSumSource == versionInfo.fileCode && file.isFile) {
                    val wifi = wifiInfo
                    if (wifi != null) {
                        emitter.onNext(wifi.ssid)
                        emitter.onComplete()
                    } else {
                        // A verified file with an empty Wi-Fi table still fails, with this
                        // message.
                        throw NullPointerException("device wifi is null")
                    }
                } else {
                    // On a digest mismatch the file is deleted, and the error carries an empty
                    // message.
                    file.delete()
                    emitter.onError(FileNotFoundException(""))
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e) else {
                    e.printStackTrace()
                }
            }
        }

    /**
     * Records a device-side download of the "_ota.bin" image. Unlike startDownloadUpgradeFile, it
     * does not clear the file-info table or the ota folder first.
     */
    override fun startDeviceDownloadUpgradeFile(): Observable<Int> {
        return createObservableOnSubscribe<Int> { emitter ->
            try {
                val versionInfoList = fWVersionInfoDao
                    .queryBuilder()
                    .orderDesc(FWVersionInfoDao.Properties.CreateTime)
                    .limit(1).list()
                val versionInfo = deviceVersionInfoDao
                    .queryBuilder()
                    .where(
                        DeviceVersionInfoDao.Properties.Mac.eq(
                            versionInfoList[0].mac
                        )
                    ).unique()
                val firstFlag = versionInfo.downloadUrl.lastIndexOf(
                    "/"
                ) + 1
                val lastFlag = versionInfo.downloadUrl.length
                val name = versionInfo.downloadUrl.substring(
                    firstFlag,
                    lastFlag
                )
                val otaFileName = name.replace(".bin", "_ota.bin")
                val file = File(
                    mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    File.separator + "ota"
                            + File.separator + otaFileName
                )
                if (file.isFile) file.deleteOnExit()
                val fileInfo = DeviceFileInfo()
                // The source path is built from DeviceConstants.BASE_URL plus "OTA/" and the plain
                // name, while the stored name is the "_ota.bin" form that verifyDeviceOTA later
                // looks for.
                fileInfo.absolutePath = "${DeviceConstants.BASE_URL}OTA/$name"
                fileInfo.name = otaFileName
                fileInfo.fileType = 2
                fileInfo.viewType = 2
                fileInfo.id = 5L
                fileInfo.use = 2
                fileInfo.downloadState = 0
                fileInfo.time = System.currentTimeMillis()
                deviceFileInfoDao.insertOrReplace(fileInfo)
                try {
                    val manager = deviceManagerInfoDao.queryBuilder().limit(1).unique()
                    if (manager == null) {
                        val deviceManagerInfo = DeviceManagerInfo()
                        deviceManagerInfo.id = System.currentTimeMillis()
                        deviceManagerInfo.useNet = 0
                        deviceManagerInfoDao.insertOrReplace(deviceManagerInfo)
                    } else {
                        // useNet 0 marks this device-side path, the opposite of the 1 set by
                        // startDownloadUpgradeFile.
                        manager.useNet = 0
                        deviceManagerInfoDao.update(manager)
                    }
                } catch (e: Exception) {
                }
                // Same cache reset as in startDownloadUpgradeFile, followed by a single 0 and
                // completion.
                daoSession.clear()
                emitter.onNext(0)
                emitter.onComplete()
            } catch (e: Exception) {
                if (!emitter.isDisposed) emitter.onError(e) else {
                    e.printStackTrace()
                }
            }
        }
    }
}
