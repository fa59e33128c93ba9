/*
 * Extends IFileManager with device control: restart, WiFi reset, SSID and password, settings, disk
 * and mode switching, recording, photos, picture-in-picture, SD card, time sync, factory reset,
 * live preview, heartbeat and socket messages, error bookkeeping, and firmware, WiFi and OTA
 * version queries. Almost every call returns an Observable; the three error helpers, onSocketStop
 * and the two nullable getters return directly. The defaults for changeDisk, resetFactory and
 * formatSd live here, and Kotlin overrides inherit them because an override may not redeclare a
 * default.
 */
package com.lornenex.app.lib.device.manager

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
 * Any implementation must therefore also supply the whole file, download and OTA contract of
 * IFileManager.
 */
interface IDeviceManager: IFileManager {

    /**
     * 检测APP是否联通外网
     */
    fun checkNetworkAvailable(): Observable<Boolean>


    /**
     * 心跳
     */
    fun deviceKeepAlive(par: Int): Observable<CommonInfo>

    /**
     * 重启设备
     */
    fun deviceRestart(): Observable<CommonInfo>

    /**
     * 重置WiFi
     */
    fun deviceWiFiRestart(): Observable<CommonInfo>

    /**
     * 设置设备SSID
     */
    fun setDeviceSSID(ssid: String): Observable<CommonInfo>

    /**
     * 设置设备SSID密码
     */
    fun deviceSetPwd(password: String): Observable<CommonInfo>

    /**
     * 修改设备的配置信息
     */
    fun deviceSetting(cmd: String, par: String, value: String): Observable<CommonInfo>

    /**
     * 设备切换盘符
     */
    fun changeDisk(targetDisk: Int = 0): Observable<DiskInfo>

    /**
     * 设备切换模式
     */
    fun changeMode(mode: CmdMode): Observable<CommonInfo>

    /**
     * 强制录制按钮生效
     */
    fun setRecordButtonEnable(): Observable<Long>

    /**
     * 设置录制状态
     */
    fun setRecordState(state: RecordState): Observable<CommonInfo>

    /**
     * 拍照
     */
    fun deviceTakePicture(): Observable<CommonInfo>

    /**
     * 定时发送心跳指令
     */
    fun timerHeartBeatData(): Observable<CommonInfo>

    /**
     * 清除异常锁
     */
    fun clearException()

    /**
     * 检测Socket断开异常
     */
    fun reportError()

    /**
     * 保存异常
     */
    fun saveError(e: Throwable?)

    /**
     * 设置码率调节
     */
    fun setBitrateAdjust(isEnable: Boolean): Observable<CommonInfo>

    /**
     * 是否支持的指令列表
     */
    fun getSupportCmdList(): Observable<String>

    /**
     * 监听心跳及录制状态
     */
    fun onSocketMessage(): Observable<CommonInfo>

    /**
     * Paired with onSocketStop, which returns nothing, so stopping gives the caller no completion
     * signal.
     */
    fun onSocketStart(): Observable<Boolean>

    fun onSocketStop()

    /**
     * 恢复出厂设置
     */
    fun resetFactory(par: String = "1"): Observable<CommonInfo>

    /**
     * 同步设备时间
     */
    fun syncDate(isAuto: Boolean): Observable<CommonInfo>

    /**
     * 获取sd卡的情况
     */
    fun getSdCardStatus(): Observable<CommonInfo>

    /**
     * Synchronous and nullable, in contrast to getSdCardStatus and getSdInfo, which are
     * Observables.
     */
    fun getSdCardInfo(): SdCardInfo?

    /**
     * 获取相机数量
     */
    fun getCameraNum(): Observable<CommonInfo>

    /**
     * 格式化SD卡
     */
    fun formatSd(par: String = "1"): Observable<CommonInfo>

    /**
     * 获取录制时间
     */
    fun getRecTime(): Observable<Int>

    /**
     * 设备画中画置换
     */
    fun changePip(): Observable<CommonInfo>

    /**
     * 设备设置OTA升级的状态
     */
    fun changeUploadOTA(state: Int): Observable<Int>

    /**
     * 获取设备直播流地址
     */
    fun getLiveUrl(): Observable<PreviewVideoUrlInfo>

    /**
     * 开始预览
     */
    fun startLivePreview(): Observable<CommonInfo>

    /**
     * 获取网络SSID, 密码信息，IP地址
     * isReset 是否是要刷新的
     */
    fun getDeviceWiFiInfo(isReset: Boolean): Observable<DeviceWiFiInfo>

    /**
     * 获取缓存的网络SSID, 密码信息
     */
    fun getDeviceWiFiInfoByCache(): DeviceWiFiInfo?

    fun getFWVersion(isReset: Boolean): Observable<FWVersionInfo>
    /**
     * Despite the cache name this stays an Observable, unlike getDeviceWiFiInfoByCache, which
     * returns a nullable value at once.
     */
    fun getFWVersionByCache(): Observable<FWVersionInfo>

    fun getSettingInfoList(): Observable<WiFiMenuInfo>
    fun getSdInfo(): Observable<SdCardInfo>
    /**
     * Emits settings as a string map of the same type getDeviceSettingList takes, so its output
     * can be passed straight on.
     */
    fun getDeviceSettingInfo(): Observable<Map<String, String>>
    fun getDeviceSettingList(info: Map<String, String>): Observable<List<DeviceSettingItemInfo>>

    /**
     * 获取本地的OTA信息
     */
    fun getLocalVersionInfo(): Observable<DeviceVersionInfo>

    /**
     * 获取远程的OTA信息
     */
    fun getRemoteVersionInfo(): Observable<DeviceVersionInfo>

    /**
     * 回到APP后，检查设备是否连接上OTA文件升级
     */
    fun onDeviceLastConnect(): Observable<String>
}
