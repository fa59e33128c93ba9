/*
 * Declares file and download operations on the device: loading, caching and paging file lists,
 * selection and locking, download tasks, previews, deletion, moving or copying with a DiskInfo,
 * album saving and cropping. It also declares the OTA version, download, confirmation and upload
 * steps. Every member returns an Observable except fileIsLock, setFileLockDef, setVersionIgnore
 * and clearList. BaseDeviceManager implements the OTA and download members by delegation, and
 * builds uploadFile(handler) from the repository's upgrade file, deviceOTAFileDelete and
 * uploadFile(file, handler).
 */
package com.lornenex.app.lib.device.manager

import android.os.Handler

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.DeviceInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lornenex.app.lib.device.module.PreviewPhotoInfo

import io.reactivex.rxjava3.core.Observable

import java.io.File

interface IFileManager {


    /**
     * isRemote is the same remote-or-local flag that getFileList also takes.
     */
    fun initFileList(isRemote: Boolean): Observable<Long>

    /**
     * 文件是否加载中
     */
    fun fileIsLock(): Boolean

    /**
     * 获取缓存的某一页文件数据
     */
    fun getCacheFileListByPage(fileType: Int, currentPage: Int): Observable<List<DeviceFileInfo?>>

    /**
     * Returns a mutable list, as getFileList does, so callers may change it in place.
     */
    fun refreshList(): Observable<MutableList<DeviceFileInfo>>

    fun isSupportLock(): Observable<Boolean>

    /**
     * Takes the DeviceFileInfo to act on; isSupportLock reports lock support separately.
     */
    fun setLockStatus(fileInfo: DeviceFileInfo): Observable<CommonInfo>

    fun getParkingFile(): Observable<Int>

    /**
     * 预加载远程文件加载的数量
     */
    fun getRemotePhotoFileList(): Observable<Long>

    /**
     * 预加载本地文件
     */
    fun getFileCount(): Observable<Long>

    /**
     * 预加载某一页文件数据
     */
    fun preloadFileListByPage(currentPage: Int): Observable<Long>

    /**
     * 重置锁的情况
     */
    fun setFileLockDef()

    /**
     * 开启选择的模式
     */
    fun enableFileSelector(enable: Boolean): Observable<Boolean>

    /**
     * 获取选中的数量
     */
    fun getSelectedCount(): Observable<Int>

    /**
     * 添加下载的任务
     */
    fun addDownloadTask(info: DeviceFileInfo): Observable<Int>

    /**
     * 获取下载任务的大小
     */
    fun getDownloadTaskSize(task: DownloadTask): Observable<Int>

    /**
     * 获取到预览的图片列表
     */
    fun getPreviewPhotoList(fileInfo: DeviceFileInfo): Observable<PreviewPhotoInfo>

    /**
     * 获取设备信息，是否是获取最新的，非则取缓存
     */
    fun getDeviceInfo(isReset: Boolean): Observable<DeviceInfo>

    /**
     * 设备是否可以进行升级
     */
    fun verifyVersion(versionInfo: FWVersionInfo): Observable<Boolean>

    /**
     * 设备确定开始下载
     */
    fun deviceVerify(
        deviceInfo: DeviceInfo,
        versionInfo: FWVersionInfo,
        wifiInfo: DeviceWiFiInfo
    ): Observable<Boolean>

    /**
     * 开始下载
     */
    fun onStartDownload(listener: DownloadListener3): Observable<Int>

    /**
     * 选择从App进行升级，开始下载OTA文件
     */
    fun onStartDownloadOTA(): Observable<Int>

    /**
     * 选择从设备进行升级，开始下载OTA文件
     */
    fun onStartDownloadOTAbyDevice(): Observable<Int>

    /**
     * 设备最后确定下载
     */
    fun lastDeviceVerify(
        deviceInfo: DeviceInfo,
        versionInfo: FWVersionInfo,
        wifiInfo: DeviceWiFiInfo
    ): Observable<Boolean>

    /**
     * 停止下载
     */
    fun onStopDownload(): Observable<Boolean>

    /**
     * 验证OTA文件是否有效
     */
    fun otaFileVerify(): Observable<String>

    /**
     * Overload without a file: an implementation locates the upgrade file itself, as
     * BaseDeviceManager does, before calling the File overload below.
     */
    fun uploadFile(handler: Handler): Observable<Boolean>
    fun uploadFile(file: File, handler: Handler): Observable<Boolean>

    /**
     * 删除升级的文件
     */
    fun deviceOTAFileDelete(fileName: String): Observable<String>

    /**
     * 忽略当前版本
     */
    fun setVersionIgnore()

    /**
     * 获取到预览的视频Path
     */
    fun getFilePath(videoPath: String, fileName: String): Observable<String>

    /**
     * 更新下载的状态
     */
    fun refreshDownloadState(): Observable<DeviceFileInfo>

    /**
     * 刷新单个Item文件的状态
     */
    fun refreshFileInfo(info: DeviceFileInfo): Observable<DeviceFileInfo>

    /**
     * 更新下载的状态
     * @param data 当前需要操作的数据
     */
    fun refreshFileState(data: DeviceFileInfo): Observable<DeviceFileInfo>

    /**
     * 删除本地文件
     */
    fun delLocalFileAndroidQ(): Observable<DeviceFileInfo>

    /**
     * 文件删除的指令封装
     */
    fun deleteFile(delLocal: Boolean): Observable<DeviceFileInfo>

    /**
     * 删除锁定的文件
     */
    fun deleteLockedFile(): Observable<DeviceFileInfo>

    /**
     * 清除所有图片列表
     */
    fun clearList()

    /**
     * Paired with isSelectedAll, and with setItemSelectState, which emits a DeviceFileInfo for the
     * single item.
     */
    fun setSelectAllState(isAll: Boolean): Observable<Boolean>

    /**
     * 全选，全不选的判断
     */
    fun isSelectedAll(): Observable<Boolean>

    fun setItemSelectState(data: DeviceFileInfo): Observable<DeviceFileInfo>

    /**
     * 保存裁剪完成的文件
     */
    fun saveCropFileInfo(path: String): Observable<String>

    /**
     * The useType value is also taken by moveOrCopyFile and notifyFileState.
     */
    fun setFileUseState(useType: Int): Observable<Boolean>

    fun moveOrCopyFile(diskInfo: DiskInfo, useType: Int): Observable<DiskInfo>

    /**
     * Takes the same DiskInfo as moveOrCopyFile but emits a CommonInfo instead of a DiskInfo.
     */
    fun stopFile(diskInfo: DiskInfo): Observable<CommonInfo>

    fun notifyFileState(path: String, useType: Int): Observable<DeviceFileInfo>

    fun saveToAlbum(fileInfo: DeviceFileInfo): Observable<DeviceFileInfo>

    /**
     * Combines the isRemote flag of initFileList with a fileType, as getCacheFileListByPage also
     * takes.
     */
    fun getFileList(isRemote: Boolean, fileType: Int): Observable<MutableList<DeviceFileInfo>>

    /**
     * 验证设备的OTA升级
     */
    fun verifyDeviceOTA(): Observable<Boolean>
}
