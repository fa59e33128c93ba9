/*
 * Declares the device commands that sit on top of the file operations inherited from IFileManager:
 * preview, recording, settings, Wi-Fi, SD card, firmware and OTA queries, socket start and stop,
 * and error handling. Most members return an RxJava Observable, and the implementation decides its
 * subscription, threading and error behaviour. A few members return a plain value or nothing and
 * act at once. DeviceManagerImpl implements it by forwarding each call to an IDeviceManager.
 */
package com.lornenex.app.lib.device

import com.lornenex.app.lib.device.manager.IFileManager
import com.lornenex.app.lib.device.module.CmdMode
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceSettingItemInfo
import com.lornenex.app.lib.device.module.DeviceVersionInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lornenex.app.lib.device.module.PreviewVideoUrlInfo
import com.lornenex.app.lib.device.module.RecordState
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.module.WiFiMenuInfo

import io.reactivex.rxjava3.core.Observable

/**
 * Extends IFileManager, so an implementer must also provide those members. Overrides in
 * DeviceManagerImpl that are not declared below, such as getFilePath or deviceVerify, come from
 * that supertype.
 */
interface BaseDeviceBridge : IFileManager {
    /**
     * This call is synchronous and nullable, unlike getSdInfo, which delivers an SdCardInfo
     * through an Observable. Callers must handle a null result.
     */
    fun getSdCardInfo(): SdCardInfo?
    fun clearException()

    fun checkNetworkAvailable(): Observable<Boolean>

    /**
     * The parameter is nullable, so callers may pass a missing error without checking it first.
     */
    fun saveError(e: Throwable?)

    /**
     * It takes no arguments and returns nothing, so whatever it reports must come from state the
     * implementation already holds.
     */
    fun reportError()

    fun startLivePreview(): Observable<CommonInfo>

    /**
     * 获取录制剩余时间
     * @return Observable<Int>
     */
    fun getRecTime(): Observable<Int>

    fun setRecordState(state: RecordState): Observable<CommonInfo>

    /**
     * 镜头画中画切换
     */
    fun changePip(): Observable<CommonInfo>

    fun getDeviceSettingInfo(): Observable<Map<String, String>>

    /**
     * Its parameter has the same Map<String, String> type that getDeviceSettingInfo emits, so that
     * output can be passed straight in to get the item list.
     */
    fun getDeviceSettingList(info: Map<String, String>): Observable<List<DeviceSettingItemInfo>>

    fun onSocketStart(): Observable<Boolean>

    fun getRemoteVersionInfo(): Observable<DeviceVersionInfo>

    fun getLocalVersionInfo(): Observable<DeviceVersionInfo>

    /**
     * 切换磁盘 前后车更换磁盘
     * @param targetDisk Int
     * @return Observable<DiskInfo>
     */
    fun changeDisk(targetDisk: Int): Observable<DiskInfo>

    /**
     * This is a generic setting command: cmd, par and str are passed on as given, with no checking
     * at this level.
     */
    fun deviceSetting(cmd: String, par: String, str: String): Observable<CommonInfo>

    fun getCameraNum(): Observable<CommonInfo>


    /**
     * 设备keep-alive
     * @return Observable<CommonInfo>
     */
    fun deviceKeepAlive(par: Int): Observable<CommonInfo>

    /**
     * 格式化Sd卡
     * @return Observable<CommonInfo>
     */
    fun formatSd(par: String): Observable<CommonInfo>

    /**
     * 恢复出厂设置
     * @return Observable<CommonInfo>
     */
    fun resetFactory(par: String): Observable<CommonInfo>

    /**
     * 设备重启，包括WiFi重启
     * @return Observable<CommonInfo>
     */
    fun deviceRestart(): Observable<CommonInfo>

    /**
     * 设备WiFi重启
     * @return Observable<CommonInfo>
     */
    fun deviceWiFiRestart(): Observable<CommonInfo>

    /**
     * 切换模式
     * @return Observable<CommonInfo>
     */
    fun changeMode(mode: CmdMode): Observable<CommonInfo>

    /**
     * 拍照
     * @return Observable<CommonInfo>
     */
    fun deviceTakePicture(): Observable<CommonInfo>

    /**
     * 同步日期
     * @return Observable<CommonInfo>
     */
    fun syncDate(isAuto: Boolean): Observable<CommonInfo>

    /**
     * WiFi SSID信息
     * @param isReset 是否强制获取最新
     * @return Observable<DeviceWiFiInfo>
     */
    fun getDeviceWiFiInfo(isReset: Boolean): Observable<DeviceWiFiInfo>

    fun setDeviceSSID(ssid: String): Observable<CommonInfo>

    /**
     * It returns a cached Wi-Fi value directly and may return null. getDeviceWiFiInfo(true) asks
     * for a fresh read instead.
     */
    fun getDeviceWiFiInfoByCache(): DeviceWiFiInfo?
    /**
     * 心跳
     * @return Observable<CommonInfo>
     */
    fun timerHeartBeatData(): Observable<CommonInfo>

    fun setRecordButtonEnable(): Observable<Long>

    /**
     * 获取参数设置列表
     * @return Observable<WiFiMenuInfo>
     */
    fun getSettingInfoList(): Observable<WiFiMenuInfo>


    fun getSupportCmdList(): Observable<String>

    fun setBitrateAdjust(isEnable: Boolean): Observable<CommonInfo>

    fun deviceSetPwd(str: String): Observable<CommonInfo>

    /**
     * 获取FW版本信息
     * @param isReset 是否刷新 true：实时刷新 false：Cache
     * @return Observable<FWVersionInfo>
     */
    fun getFWVersion(isReset: Boolean): Observable<FWVersionInfo>

    /**
     * Unlike getDeviceWiFiInfoByCache, the cached firmware info still arrives through an
     * Observable.
     */
    fun getFWVersionByCache(): Observable<FWVersionInfo>

    /**
     * 获取Socket链接状态
     * @return Observable<CommonInfo>
     */
    fun onSocketMessage(): Observable<CommonInfo>

    /**
     * 实时播放
     * @return Observable<PreviewVideoUrlInfo>
     */
    fun getLiveUrl(): Observable<PreviewVideoUrlInfo>

    /**
     * 设备重连
     * @return Observable<String>
     */
    fun onDeviceLastConnect(): Observable<String>

    /**
     * 获取Sd卡状态
     * @return Observable<CommonInfo>
     */
    fun getSdCardStatus(): Observable<CommonInfo>


    /**
     * 获取Sd卡信息
     * @return Observable<SdCardInfo>
     */
    fun getSdInfo(): Observable<SdCardInfo>

    /**
     * 断开Socket连接
     */
    fun onSocketStop()

    /**
     * It takes and emits an Int. The meaning of each state value is left to the implementation.
     */
    fun changeUploadOTA(state: Int): Observable<Int>

}
