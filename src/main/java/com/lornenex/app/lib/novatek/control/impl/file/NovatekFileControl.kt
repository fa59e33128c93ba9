package com.lornenex.app.lib.novatek.control.impl.file

import com.lornenex.app.lib.device.internal.IDeviceFileManager
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.DiskInfo

import io.reactivex.rxjava3.core.Observable

/**
 * The camera's file operations beyond the common file manager: lock, copy or move between its
 * disks and stop that, the file count and the parking files.
 */
interface NovatekFileControl : IDeviceFileManager {
    fun setLockStatus(fileInfo: DeviceFileInfo): Observable<CommonInfo>

    fun moveOrCopyFile(diskInfo: DiskInfo, useType: Int): Observable<DiskInfo>

    fun stopFile(diskInfo: DiskInfo): Observable<CommonInfo>

    fun notifyFileState(path: String, useType: Int): Observable<DeviceFileInfo>

    fun getFileCount(): Observable<Long>

    fun getParkingFile(): Observable<Int>
}
