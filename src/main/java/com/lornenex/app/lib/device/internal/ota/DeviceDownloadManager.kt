package com.lornenex.app.lib.device.internal.ota

import com.lornenex.app.lib.device.module.DeviceInfo
import com.lornenex.app.lib.device.module.DeviceVersionInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.FWVersionInfo

import io.reactivex.rxjava3.core.Observable

import java.io.File

/**
 * Firmware update steps: find an offer, download the file (to the app or through the camera),
 * check it and let the camera take it.
 */
interface DeviceDownloadManager {
    /** The Wi-Fi name of the camera last connected. */
    val wifiSsid: Observable<String>

    /** The camera's Wi-Fi name, once the downloaded firmware file passed its check. */
    val deviceDownloadSsid: Observable<String>

    fun getUpgradeFile(): Observable<File>

    fun deviceVerify(deviceInfo: DeviceInfo, versionInfo: FWVersionInfo, wifiInfo: DeviceWiFiInfo): Observable<Boolean>

    fun lastDeviceVerify(deviceInfo: DeviceInfo, versionInfo: FWVersionInfo, wifiInfo: DeviceWiFiInfo): Observable<Boolean>

    fun finishUpgrade(versionInfo: FWVersionInfo): Observable<Boolean>

    fun setVersionIgnore()

    fun searchUpgrade(isRemote: Boolean): Observable<DeviceVersionInfo>

    fun verifyDeviceOTA(): Observable<Boolean>

    fun startDownloadUpgradeFile(): Observable<Int>

    fun startDeviceDownloadUpgradeFile(): Observable<Int>

    /** Whether the server offers a newer firmware than the given one. */
    fun verifyVersion(versionInfo: FWVersionInfo): Observable<Boolean> =
        searchUpgrade(true).map { it.versionCode > versionInfo.versionCode }
}
