/*
 * Declares an OTA firmware-upgrade contract in which every step except setVersionIgnore returns an
 * RxJava Observable. The steps are deciding whether an upgrade is needed, reading version info,
 * fetching the upgrade file, starting the download from the app or from the device, two device
 * confirmations and a final file check. Every parameter is nullable, unlike the matching
 * IFileManager methods.
 */
package com.lornenex.app.lib.device.internal.ota

import com.lornenex.app.lib.device.module.DeviceInfo
import com.lornenex.app.lib.device.module.DeviceVersionInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.FWVersionInfo

import io.reactivex.rxjava3.core.Observable

import java.io.File

interface RemoteVersion {

    /**
     * 判断是否需要升级
     */
    fun verifyVersion(versionInfo: FWVersionInfo?): Observable<Boolean>

    fun verifyDeviceOTA(): Observable<Boolean>

    /**
     * 忽略当前版本
     */
    fun setVersionIgnore()

    fun getVersionInfo(isRemote: Boolean): Observable<DeviceVersionInfo>

    /**
     * 回到APP后，检查设备是否连接上OTA文件升级
     */
    fun onDeviceLastConnect(): Observable<String>

    /**
     * 点击开始升级的时候，获取下载文件
     */
    fun getDownloadFile(): Observable<File>

    /**
     * 选择从设备升级，开始升级文件
     */
    fun onStartDownloadOTAbyDevice(): Observable<Int>

    /**
     * 设备确定开始下载
     */
    fun deviceVerify(deviceInfo: DeviceInfo?, versionInfo: FWVersionInfo?, wifiInfo: DeviceWiFiInfo?): Observable<Boolean>

    /**
     * App-side counterpart of onStartDownloadOTAbyDevice; both emit Int values.
     */
    fun onStartDownloadOTA(): Observable<Int>

    /**
     * 设备最后确定下载
     */
    fun lastDeviceVerify(deviceInfo: DeviceInfo?, versionInfo: FWVersionInfo?, wifiInfo: DeviceWiFiInfo?): Observable<Boolean>

    /**
     * 验证OTA文件是否有效
     */
    fun otaFileVerify(): Observable<String>
}
