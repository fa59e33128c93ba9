/*
 * Adds settings queries to DeviceCommandApi: option lists per command, item lists built from a
 * key/value map, and a hard-decode value read as an Observable but set synchronously.
 */
package com.lornenex.app.lib.novatek.control.impl.cmd

import com.lornenex.app.lib.device.module.DeviceSettingItemInfo
import com.lornenex.app.lib.device.module.SettingInfo

import io.reactivex.rxjava3.core.Observable

interface DeviceSettingsApi : DeviceCommandApi {
    fun getSettingList(cmd: String): Observable<ArrayList<SettingInfo>>
    fun getDeviceSettingList(info: Map<String, String>): Observable<List<DeviceSettingItemInfo>>
    val hardDecodeStatus: Observable<String>
    fun setHardDecode(hardDecode: String)
}
