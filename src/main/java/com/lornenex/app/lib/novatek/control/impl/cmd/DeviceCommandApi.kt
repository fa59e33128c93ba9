/*
 * Declares the commands a caller can issue to the device. Nearly every member returns an RxJava
 * Observable, so nothing is requested until it is subscribed, and each result arrives as a typed
 * info object, a map, a string or a number. Three members answer at once and may return null
 * instead: getSdCardInfo, getDeviceWiFiInfoByCache and getCachedDeviceInfo. Several queries take
 * an isReset flag beside a cache reader of the same data. saveError and clearException return
 * nothing, so they report no outcome to the caller.
 */
package com.lornenex.app.lib.novatek.control.impl.cmd

import android.os.Handler

import com.lornenex.app.lib.device.module.CmdMode
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceGPSFileInfo
import com.lornenex.app.lib.device.module.DeviceInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.DvrFileListInfo
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lornenex.app.lib.device.module.PreviewVideoUrlInfo
import com.lornenex.app.lib.device.module.RecordState
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.module.TFCardInfo
import com.lornenex.app.lib.device.module.WiFiMenuInfo

import io.reactivex.rxjava3.core.Observable

import java.io.File

interface DeviceCommandApi {
    /**
     * The Handler is the only Android-thread parameter in this interface; the outcome itself
     * arrives as one Boolean through the Observable.
     */
    fun uploadFile(file: File, handler: Handler): Observable<Boolean>

    /**
     * Synchronous and nullable, unlike getSdInfo, which delivers SdCardInfo only after
     * subscription.
     */
    fun getSdCardInfo(): SdCardInfo?

    fun getDeviceSettingInfo(): Observable<Map<String, String>>

    fun getSdCardStatus(): Observable<CommonInfo>

    fun getCameraNum(): Observable<CommonInfo>

    /**
     * par defaults to the string "1" when omitted; formatSd uses the same default.
     */
    fun resetFactory(par: String = "1"): Observable<CommonInfo>

    fun deviceKeepAlive(par: Int): Observable<CommonInfo>

    fun deviceTakePicture(): Observable<CommonInfo>

    fun deviceSetPwd(str: String): Observable<CommonInfo>

    fun deviceRestart(): Observable<CommonInfo>

    fun deviceWiFiRestart(): Observable<CommonInfo>

    /**
     * Paired with getDeviceWiFiInfoByCache, which answers synchronously and may be null;
     * getFWVersion and getDeviceInfo follow the same isReset and cache pairing.
     */
    fun getDeviceWiFiInfo(isReset: Boolean): Observable<DeviceWiFiInfo>

    fun getDeviceWiFiInfoByCache(): DeviceWiFiInfo?

    fun formatSd(par: String = "1"): Observable<CommonInfo>

    fun saveError(e: Throwable?)

    fun getSettingInfoList(): Observable<WiFiMenuInfo>

    fun getTfCardInfo(): Observable<TFCardInfo>

    fun getGpsFileList(): Observable<DeviceGPSFileInfo>

    fun getFWVersion(isReset: Boolean): Observable<FWVersionInfo>

    /**
     * Unlike getDeviceWiFiInfoByCache and getCachedDeviceInfo, this reader returns an Observable
     * rather than a nullable value, so callers must subscribe to it.
     */
    fun getFWVersionByCache(): Observable<FWVersionInfo>

    fun getLiveUrl(): Observable<PreviewVideoUrlInfo>

    fun startLivePreview(): Observable<CommonInfo>

    fun stopLivePreview(): Observable<CommonInfo>

    fun getSdInfo(): Observable<SdCardInfo>

    fun getEventFileList(): Observable<DvrFileListInfo>

    fun setCommandParameter(parameter: String): Observable<CommonInfo>

    fun getFileUrl(fileName: String): Observable<String>

    fun getRemotePhotoFileList(): Observable<DvrFileListInfo>

    fun getFileList(begin: Int, end: Int): Observable<DvrFileListInfo>

    fun getParkingFile(): Observable<DvrFileListInfo>

    fun getFileCount(): Observable<Int>

    fun getRecTime(): Observable<Int>

    fun setDataSource(dataSource: String): Observable<CommonInfo>

    @Suppress("unused")
    fun setRecordState(state: RecordState): Observable<CommonInfo>

    @Suppress("unused")
    fun setRecordButtonEnable(): Observable<Long>

    @Suppress("unused")
    fun switchDataSource(dataSource: String): Observable<CommonInfo>

    fun getDeviceName(): Observable<String>

    fun setDeviceSSID(ssid: String): Observable<CommonInfo>

    fun getStatusString(): Observable<String>

    /**
     * cmd and par are required, while str may be omitted and then defaults to an empty string.
     */
    fun deviceSetting(cmd: String, par: String, str: String = ""): Observable<CommonInfo>

    fun changeMode(mode: CmdMode): Observable<CommonInfo>

    /**
     * targetDisk defaults to 0, and the answer comes back as DiskInfo rather than CommonInfo.
     */
    fun changeDisk(targetDisk: Int = 0): Observable<DiskInfo>

    fun changePip(): Observable<CommonInfo>

    fun getDeviceInfo(isReset: Boolean): Observable<DeviceInfo>

    fun getCachedDeviceInfo(): DeviceInfo?

    @Suppress("unused")
    fun isSupportLock(): Observable<Boolean>

    /**
     * Both syncDate and setBitrateAdjust default their flag to true when called with no argument.
     */
    fun syncDate(isAuto: Boolean = true): Observable<CommonInfo>

    fun setBitrateAdjust(isEnable: Boolean = true): Observable<CommonInfo>

    /**
     * Unlike the other setters, the outcome is an Int, not a CommonInfo.
     */
    fun changeUploadOTA(state: Int): Observable<Int>

    fun clearException()
}
