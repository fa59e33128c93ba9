/*
 * Declares the file-manager contract for device files. Most operations return an RxJava
 * Observable, so results arrive only when callers subscribe. clearList, fileIsLock and
 * setFileLockDef run synchronously. The members cover loading lists, remote or local, by type or
 * by page. They also cover item and select-all state, download tasks, deletion, cropping, album
 * saving and preview photos.
 */
package com.lornenex.app.lib.device.internal

import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.PreviewPhotoInfo
import io.reactivex.rxjava3.core.Observable

/**
 * <p>文件：文件管理的公共借口</p>
 */
interface IDeviceFileManager {

    fun preloadFile(currentPage: Int):Observable<Long>

    fun clearList()

    fun getRemotePhotoFileList():Observable<Long>

    fun getFileList(isRemote: Boolean, fileType: Int):Observable<MutableList<DeviceFileInfo>>

    fun setItemSelectState(data: DeviceFileInfo):Observable<DeviceFileInfo>

    fun setFileUseState(useType: Int):Observable<Boolean>

    fun enableFileSelector(enable: Boolean):Observable<Boolean>

    fun getSelectedCount():Observable<Int>

    fun initFileList(isRemote: Boolean):Observable<Long>

    fun getPreviewPhotoList(fileInfo: DeviceFileInfo):Observable<PreviewPhotoInfo>

    fun refreshList():Observable<MutableList<DeviceFileInfo>>

    fun setSelectAllState(selectAll: Boolean):Observable<Boolean>

    fun isSelectedAll():Observable<Boolean>

    fun refreshFileState(data: DeviceFileInfo):Observable<DeviceFileInfo>

    fun refreshFileInfo(info: DeviceFileInfo):Observable<DeviceFileInfo>

    /**
     * Elements of the emitted list are nullable, so consumers must handle null entries.
     */
    fun getCacheFileListByPage(fileType: Int, currentPage: Int):Observable<List<DeviceFileInfo?>>

    fun refreshDownloadState():Observable<DeviceFileInfo>

    fun addDownloadTask(info: DeviceFileInfo):Observable<Int>

    fun delLocalFileAndroidQ():Observable<DeviceFileInfo>

    fun fileIsLock():Boolean

    fun setFileLockDef()

    fun getFilePath(videoPath: String, fileName: String):Observable<String>

    fun saveCropFileInfo(path: String):Observable<String>

    fun saveToAlbum(fileInfo: DeviceFileInfo):Observable<DeviceFileInfo>

    /**
     * Overrides cannot redeclare this default, so a Kotlin call without an argument always passes
     * true.
     */
    fun deleteFile(delLocal: Boolean = true):Observable<DeviceFileInfo>

    fun deleteLockedFile():Observable<DeviceFileInfo>
}
