/*
 * Implements BaseDeviceBridge by delegating every override to a single IDeviceManager obtained
 * from DeviceFactory with the network builder. Construction first makes sure a manager is
 * registered with DeviceNativeManager, creating one from the builder's context if the factory
 * yields none. Only then does it read the manager into mDeviceManager. After that the class holds
 * no state of its own: each override passes its arguments through and returns the delegate's
 * Observable, value or Unit unchanged. Threading, caching and error behaviour therefore all belong
 * to the delegate.
 */
package com.lornenex.app.lib.device

import android.os.Handler

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.lornenex.app.lib.device.db.DeviceManager
import com.lornenex.app.lib.device.manager.DeviceFactory
import com.lornenex.app.lib.device.manager.DeviceNativeManager
import com.lornenex.app.lib.device.manager.IDeviceManager
import com.lornenex.app.lib.device.module.CmdMode
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.DeviceInfo
import com.lornenex.app.lib.device.module.DeviceSettingItemInfo
import com.lornenex.app.lib.device.module.DeviceVersionInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lornenex.app.lib.device.module.PreviewPhotoInfo
import com.lornenex.app.lib.device.module.PreviewVideoUrlInfo
import com.lornenex.app.lib.device.module.RecordState
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.module.WiFiMenuInfo
import com.lordenor.lib.net.AbNetDelegate

import io.reactivex.rxjava3.core.Observable

import java.io.File

/**
 * The builder is kept as a property but is used only during construction, through
 * getDeviceManager, to look up or create the manager.
 */
internal class DeviceManagerImpl(private val builder: AbNetDelegate.Builder) : BaseDeviceBridge {

    /**
     * Kotlin runs init blocks and property initializers in the order they appear, so this block
     * runs before mDeviceManager is set. If the factory has nothing for this builder, a manager
     * built from builder.mContext is registered with DeviceNativeManager. The field's own factory
     * call below then happens after that registration. Moving this block below the field would
     * make the field read the factory before anything is registered.
     */
    init {
        if (getDeviceManager() == null) {
            // Registration happens only on this null path. When the factory already yields a
            // manager, nothing is replaced.
            DeviceNativeManager.setManager(DeviceManager.getDeviceManager(builder.mContext))
        }
    }

    /**
     * The value is fixed for the object's lifetime because the factory is never consulted again. A
     * manager registered later is not picked up by this instance.
     */
    private val mDeviceManager: IDeviceManager = getDeviceManager()

    // May return null until a manager has been registered with DeviceNativeManager
    private fun getDeviceManager() = DeviceFactory.getDeviceManager(builder)

    /***************************************************file***********************************************************/

    override fun getFilePath(videoPath: String, fileName: String): Observable<String> {
        // Every override from here on forwards unchanged. The returned Observable is the
        // delegate's own, so whether work starts on call or on subscription is decided there.
        return mDeviceManager.getFilePath(videoPath, fileName)
    }

    /**
     * There are two uploadFile overloads. This one names the file explicitly; the one below takes
     * only a Handler, so the delegate decides what it uploads.
     */
    override fun uploadFile(file: File, handler: Handler): Observable<Boolean> {
        return mDeviceManager.uploadFile(file, handler)
    }

    override fun uploadFile(handler: Handler): Observable<Boolean> {
        return mDeviceManager.uploadFile(handler)
    }
    /**
     * 开启文件多选
     * @param enable Boolean
     * @return Observable<Boolean>
     */
    override fun enableFileSelector(enable: Boolean): Observable<Boolean> {
        return mDeviceManager.enableFileSelector(enable)
    }
    override fun addDownloadTask(info: DeviceFileInfo): Observable<Int> {
        return mDeviceManager.addDownloadTask(info)
    }

    /**
     * 刷新相机列表文件
     * @return Observable<List<DeviceFileInfo>>
     */
    override fun refreshList(): Observable<MutableList<DeviceFileInfo>> {
        // It emits a MutableList, so subscribers can change the list they receive. Whether that
        // list is shared with the delegate is not decided here.
        return mDeviceManager.refreshList()
    }

    override fun getPreviewPhotoList(fileInfo: DeviceFileInfo): Observable<PreviewPhotoInfo> {
        return mDeviceManager.getPreviewPhotoList(fileInfo)
    }

    /**
     * 画中画切换
     * @return Observable<CommonInfo>
     */
    override fun changePip(): Observable<CommonInfo> {
        return mDeviceManager.changePip()
    }

    /**
     * 文件结果通知
     * @param info DeviceFileInfo
     * @return Observable<DeviceFileInfo>
     */
    override fun refreshFileInfo(info: DeviceFileInfo): Observable<DeviceFileInfo> {
        return mDeviceManager.refreshFileInfo(info)
    }

    override fun refreshFileState(data: DeviceFileInfo): Observable<DeviceFileInfo> {
        return mDeviceManager.refreshFileState(data)
    }

    override fun refreshDownloadState(): Observable<DeviceFileInfo> {
        return mDeviceManager.refreshDownloadState()
    }

    /**
     * 获取文件数目
     * @return Observable<Long>
     */
    override fun getFileCount(): Observable<Long> {
        return mDeviceManager.getFileCount()
    }

    /**
     * 文件预加载
     * @param currentPage Int
     * @return Observable<Long>
     */
    override fun preloadFileListByPage(currentPage: Int): Observable<Long> {
        // The page number is forwarded as is. No range check is made here, so zero or negative
        // pages reach the delegate.
        return mDeviceManager.preloadFileListByPage(currentPage)
    }

    /**
     * 获取下载文件大小
     * @param task DownloadTask
     * @return Observable<Int>
     */
    override fun getDownloadTaskSize(task: DownloadTask): Observable<Int> {
        return mDeviceManager.getDownloadTaskSize(task)
    }

    /**
     * 获取文件列表
     * @return Observable<List<DeviceFileInfo>>
     */
    override fun getFileList(isRemote: Boolean, fileType: Int): Observable<MutableList<DeviceFileInfo>> {
        // isRemote and fileType go through untouched, and this layer never chooses between remote
        // and cached lists itself.
        return mDeviceManager.getFileList(isRemote, fileType)
    }

    override fun getCacheFileListByPage(fileType: Int, currentPage: Int): Observable<List<DeviceFileInfo?>> {
        // Elements of the emitted list are nullable, so consumers must handle null entries.
        // fileType and currentPage are not validated here.
        return mDeviceManager.getCacheFileListByPage(fileType, currentPage)
    }

    override fun initFileList(isRemote: Boolean): Observable<Long> {
        return mDeviceManager.initFileList(isRemote)
    }

    override fun clearList() {
        // The method returns Unit, and the return keyword only passes on the delegate's Unit, so
        // this is a plain forward. The same holds for the other Unit-returning overrides below.
        return mDeviceManager.clearList()
    }
    /**
     * 获取相机数量 YQ_A多摄像头
     * @return Observable<CommonInfo>
     */
    override fun getCameraNum(): Observable<CommonInfo> {
        return mDeviceManager.getCameraNum()
    }

    override fun deleteLockedFile(): Observable<DeviceFileInfo> {
        return mDeviceManager.deleteLockedFile()
    }

    override fun setSelectAllState(isAll: Boolean): Observable<Boolean> {
        // This class keeps no selection state. This call and the three below each read or change
        // whatever selection the delegate tracks.
        return mDeviceManager.setSelectAllState(isAll)
    }

    override fun isSelectedAll(): Observable<Boolean> {
        return mDeviceManager.isSelectedAll()
    }

    override fun getSelectedCount(): Observable<Int> {
        return mDeviceManager.getSelectedCount()
    }

    override fun setItemSelectState(data: DeviceFileInfo): Observable<DeviceFileInfo> {
        return mDeviceManager.setItemSelectState(data)
    }

    /**
     * 获取剩余录制时间
     * @return Observable<Int>
     */
    override fun getRecTime(): Observable<Int> {
        return mDeviceManager.getRecTime()
    }


    /**
     * isSupportLock answers through an Observable, while fileIsLock returns a Boolean at once.
     * fileIsLock reflects whatever state the delegate holds when it is called.
     */
    override fun isSupportLock(): Observable<Boolean> = mDeviceManager.isSupportLock()

    override fun fileIsLock(): Boolean = mDeviceManager.fileIsLock()

    override fun getRemotePhotoFileList(): Observable<Long> {
        return mDeviceManager.getRemotePhotoFileList()
    }

    override fun setFileLockDef() {
        return mDeviceManager.setFileLockDef()
    }

    override fun setFileUseState(useType: Int): Observable<Boolean> {
        return mDeviceManager.setFileUseState(useType)
    }

    override fun setLockStatus(fileInfo: DeviceFileInfo): Observable<CommonInfo> {
        return mDeviceManager.setLockStatus(fileInfo)
    }

    override fun getParkingFile(): Observable<Int> {
        return mDeviceManager.getParkingFile()
    }

    /**
     * 设置录制状态
     * @param state RecordState
     * @return Observable<CommonInfo>
     */
    override fun setRecordState(state: RecordState): Observable<CommonInfo> {
        return mDeviceManager.setRecordState(state)
    }

    /**
     * 实时获取 sdcardinfo
     * @return SdCardInfo
     */
    override fun getSdCardInfo(): SdCardInfo? {
        // This forwards synchronously, so a null from the delegate reaches the caller unchanged.
        return mDeviceManager.getSdCardInfo()
    }

    /**
     * 清除当前异常
     */
    override fun clearException() {
        return mDeviceManager.clearException()
    }

    /**
     * 网络检测
     * @return Observable<Boolean>
     */
    override fun checkNetworkAvailable(): Observable<Boolean> {
        return mDeviceManager.checkNetworkAvailable()
    }

    /**
     * 保存监听异常
     * @param e Throwable
     */
    override fun saveError(e: Throwable?) {
        // A null Throwable is forwarded as null, with no filtering at this level.
        return mDeviceManager.saveError(e)
    }

    /**
     * 上报异常
     */
    override fun reportError() {
        return mDeviceManager.reportError()
    }

    override fun startLivePreview(): Observable<CommonInfo> {
        return mDeviceManager.startLivePreview()
    }

    /**
     * 获取Sd卡信息
     */
    override fun getSdInfo(): Observable<SdCardInfo> {
        return mDeviceManager.getSdInfo()
    }

    /**
     * 切换录制模式
     * @param mode CmdMode
     * @return Observable<CommonInfo>
     */
    override fun changeMode(mode: CmdMode): Observable<CommonInfo> {
        return mDeviceManager.changeMode(mode)
    }

    override fun onStartDownload(listener: DownloadListener3): Observable<Int> {
        // The listener is handed to the delegate as is; this class neither keeps nor removes it.
        // onStopDownload below takes no task, so the delegate decides what it stops.
        return mDeviceManager.onStartDownload(listener)
    }

    override fun onStopDownload(): Observable<Boolean> {
        return mDeviceManager.onStopDownload()
    }


    override fun deleteFile(delLocal: Boolean): Observable<DeviceFileInfo> {
        // The call names no file, so which files are removed is decided by state the delegate
        // holds. delLocal is forwarded as given.
        return mDeviceManager.deleteFile(delLocal)
    }

    override fun delLocalFileAndroidQ(): Observable<DeviceFileInfo> {
        return mDeviceManager.delLocalFileAndroidQ()
    }

    override fun saveToAlbum(fileInfo: DeviceFileInfo): Observable<DeviceFileInfo> {
        return mDeviceManager.saveToAlbum(fileInfo)
    }

    override fun saveCropFileInfo(path: String): Observable<String> {
        return mDeviceManager.saveCropFileInfo(path)
    }

    /**
     * 拍照
     * @return Observable<CommonInfo>
     */
    override fun deviceTakePicture(): Observable<CommonInfo> {
        return mDeviceManager.deviceTakePicture()
    }

    /**
     * 同步日期
     * @param isAuto 是否自动同步
     * @return Observable<CommonInfo>
     */
    override fun syncDate(isAuto: Boolean): Observable<CommonInfo> {
        return mDeviceManager.syncDate(isAuto)
    }

    /**
     * 固件信息
     * @param isReset Boolean
     * @return Observable<FWVersionInfo>
     */
    override fun getFWVersion(isReset: Boolean): Observable<FWVersionInfo> {
        // isReset is passed through unchanged. getFWVersionByCache below is the separate
        // no-argument path for the cached copy.
        return mDeviceManager.getFWVersion(isReset)
    }

    override fun getFWVersionByCache(): Observable<FWVersionInfo> {
        return mDeviceManager.getFWVersionByCache()
    }

    /**
     * wifi SSID,PWD 信息
     * @return Observable<DeviceWiFiInfo>
     */
    override fun getDeviceWiFiInfo(isReset: Boolean): Observable<DeviceWiFiInfo> {
        return mDeviceManager.getDeviceWiFiInfo(isReset)
    }

    override fun getDeviceWiFiInfoByCache(): DeviceWiFiInfo? {
        // This is synchronous and nullable, and the delegate's null is returned unchanged.
        return mDeviceManager.getDeviceWiFiInfoByCache()
    }

    override fun setDeviceSSID(ssid: String): Observable<CommonInfo> {
        return mDeviceManager.setDeviceSSID(ssid)
    }

    /**
     * 心跳
     * @return Observable<CommonInfo>
     */
    override fun timerHeartBeatData(): Observable<CommonInfo> {
        return mDeviceManager.timerHeartBeatData()
    }

    override fun setRecordButtonEnable(): Observable<Long> {
        return mDeviceManager.setRecordButtonEnable()
    }

    override fun deviceSetting(cmd: String, par: String, str: String): Observable<CommonInfo> {
        // cmd, par and str are handed over without checks, so any value the caller builds reaches
        // the delegate as it is.
        return mDeviceManager.deviceSetting(cmd, par, str)
    }

    override fun getSettingInfoList(): Observable<WiFiMenuInfo> {
        return mDeviceManager.getSettingInfoList()
    }

    override fun getDeviceSettingInfo(): Observable<Map<String, String>> {
        return mDeviceManager.getDeviceSettingInfo()
    }

    override fun getDeviceSettingList(info: Map<String, String>): Observable<List<DeviceSettingItemInfo>> {
        return mDeviceManager.getDeviceSettingList(info)
    }

    /**
     * 设备keep-alive
     * @return Observable<CommonInfo>
     */
    override fun deviceKeepAlive(par: Int): Observable<CommonInfo> {
        return mDeviceManager.deviceKeepAlive(par)
    }

    /**
     * 格式化Sd卡
     * @return Observable<CommonInfo>
     */
    override fun formatSd(par: String): Observable<CommonInfo> {
        return mDeviceManager.formatSd(par)
    }

    /**
     * 恢复出厂设置
     * @return Observable<CommonInfo>
     */
    override fun resetFactory(par: String): Observable<CommonInfo> {
        return mDeviceManager.resetFactory(par)
    }

    /**
     * 设备重启，包括WiFi重启
     * @return Observable<CommonInfo>
     */
    override fun deviceRestart(): Observable<CommonInfo> {
        return mDeviceManager.deviceRestart()
    }

    override fun setBitrateAdjust(isEnable: Boolean): Observable<CommonInfo> {
        return mDeviceManager.setBitrateAdjust(isEnable)
    }

    override fun deviceSetPwd(str: String): Observable<CommonInfo> {
        return mDeviceManager.deviceSetPwd(str)
    }

    override fun deviceVerify(deviceInfo: DeviceInfo, versionInfo: FWVersionInfo, wifiInfo: DeviceWiFiInfo): Observable<Boolean> {
        // deviceVerify and lastDeviceVerify take the same three inputs and both emit a Boolean.
        // Which check each one runs is up to the delegate.
        return mDeviceManager.deviceVerify(deviceInfo, versionInfo, wifiInfo)
    }

    override fun lastDeviceVerify(deviceInfo: DeviceInfo, versionInfo: FWVersionInfo, wifiInfo: DeviceWiFiInfo): Observable<Boolean> {
        return mDeviceManager.lastDeviceVerify(deviceInfo, versionInfo, wifiInfo)
    }

    override fun setVersionIgnore() {
        return mDeviceManager.setVersionIgnore()
    }

    override fun getDeviceInfo(isReset: Boolean): Observable<DeviceInfo> {
        return mDeviceManager.getDeviceInfo(isReset)
    }

    override fun verifyVersion(versionInfo: FWVersionInfo): Observable<Boolean> {
        return mDeviceManager.verifyVersion(versionInfo)
    }

    override fun getSdCardStatus(): Observable<CommonInfo> {
        return mDeviceManager.getSdCardStatus()
    }

    override fun getRemoteVersionInfo(): Observable<DeviceVersionInfo> {
        return mDeviceManager.getRemoteVersionInfo()
    }

    override fun getLocalVersionInfo(): Observable<DeviceVersionInfo> {
        return mDeviceManager.getLocalVersionInfo()
    }

    /**
     * The OTA calls from here through changeUploadOTA are plain forwards. This class does not
     * enforce any order between the verify, download, delete and upload steps.
     */
    override fun otaFileVerify(): Observable<String> {
        return mDeviceManager.otaFileVerify()
    }

    override fun onStartDownloadOTA(): Observable<Int> {
        return mDeviceManager.onStartDownloadOTA()
    }

    override fun onStartDownloadOTAbyDevice(): Observable<Int> {
        return mDeviceManager.onStartDownloadOTAbyDevice()
    }

    override fun deviceOTAFileDelete(fileName: String): Observable<String> {
        return mDeviceManager.deviceOTAFileDelete(fileName)
    }

    override fun verifyDeviceOTA(): Observable<Boolean> {
        return mDeviceManager.verifyDeviceOTA()
    }

    override fun changeUploadOTA(state: Int): Observable<Int> {
        return mDeviceManager.changeUploadOTA(state)
    }

    override fun onSocketStart(): Observable<Boolean> {
        // onSocketStart and onSocketStop are forwarded independently, and this class keeps no
        // connected flag. Repeated or unmatched calls therefore reach the delegate exactly as
        // made.
        return mDeviceManager.onSocketStart()
    }

    /**
     * 设备wifi重启
     * @return Observable<CommonInfo>
     */
    override fun deviceWiFiRestart(): Observable<CommonInfo> {
        return mDeviceManager.deviceWiFiRestart()
    }

    override fun getSupportCmdList(): Observable<String> {
        return mDeviceManager.getSupportCmdList()
    }

    /**
     * 获取Socket链接状态
     * @return Observable<CommonInfo>
     */
    override fun onSocketMessage(): Observable<CommonInfo> {
        return mDeviceManager.onSocketMessage()
    }

    override fun getLiveUrl(): Observable<PreviewVideoUrlInfo> {
        return mDeviceManager.getLiveUrl()
    }

    override fun onDeviceLastConnect(): Observable<String> {
        return mDeviceManager.onDeviceLastConnect()
    }

    override fun stopFile(diskInfo: DiskInfo): Observable<CommonInfo> {
        return mDeviceManager.stopFile(diskInfo)
    }

    /**
     * The DiskInfo goes through unchanged, and useType is a raw Int with no range check here.
     */
    override fun moveOrCopyFile(diskInfo: DiskInfo, useType: Int): Observable<DiskInfo> {
        return mDeviceManager.moveOrCopyFile(diskInfo, useType)
    }

    override fun onSocketStop() {
        return mDeviceManager.onSocketStop()
    }

    override fun notifyFileState(path: String, useType: Int): Observable<DeviceFileInfo> {
        return mDeviceManager.notifyFileState(path, useType)
    }

    override fun changeDisk(targetDisk: Int): Observable<DiskInfo> {
        // targetDisk is not validated at this level, and the emitted DiskInfo comes entirely from
        // the delegate.
        return mDeviceManager.changeDisk(targetDisk)
    }
}
