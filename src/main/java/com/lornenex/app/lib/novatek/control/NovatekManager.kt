/*
 * Adapts the generic BaseDeviceManager contract to a Novatek camera by forwarding every call to
 * one of four helpers, all built from the same network builder. Device state, preview, recording,
 * SD card and basic setting calls go to NovatekDeviceActionImpl. Setting lists, OTA upload,
 * restart, SSID and keep-alive calls go to WifiSettingListCmd. File list, selection, download,
 * lock and delete calls go to the file list helper, and the socket lifecycle goes to
 * SocketCommandClient. The class declares no fields besides these helpers, so any cache, selection
 * or running flag lives inside a helper and is shared by every caller of this manager.
 */
package com.lornenex.app.lib.novatek.control

import android.os.Handler

import com.lornenex.app.lib.device.manager.BaseDeviceManager
import com.lornenex.app.lib.device.module.CmdMode
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.DeviceInfo
import com.lornenex.app.lib.device.module.DeviceSettingItemInfo
import com.lornenex.app.lib.device.module.DeviceWiFiInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lornenex.app.lib.device.module.PreviewPhotoInfo
import com.lornenex.app.lib.device.module.PreviewVideoUrlInfo
import com.lornenex.app.lib.device.module.RecordState
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.module.SettingInfo
import com.lornenex.app.lib.device.module.WiFiMenuInfo
import com.lornenex.app.lib.novatek.control.impl.cmd.NovatekDeviceActionImpl
import com.lornenex.app.lib.novatek.control.impl.cmd.SocketCommandClient
import com.lornenex.app.lib.novatek.control.impl.cmd.WifiSettingListCmd
import com.lornenex.app.lib.novatek.control.impl.file.NovatekFileInfoList
import com.lordenor.lib.net.AbNetDelegate

import io.reactivex.rxjava3.core.Observable

import java.io.File

/**
 * The builder may be null for the base class, but every helper dereferences it with !!.
 * Construction itself never fails; if the builder was null, the first call that touches any helper
 * throws NullPointerException.
 */
class NovatekManager(mBuilder: AbNetDelegate.Builder?) : BaseDeviceManager(mBuilder) {

    // 设备信息
    private val mDeviceInfo by lazy { NovatekDeviceActionImpl(mBuilder!!) }

    // 设备操作接口
    private val mDeviceAction by lazy { WifiSettingListCmd(mBuilder!!) }

    // 设备socket连接
    private val mSocketImpl by lazy { SocketCommandClient(mBuilder!!) }

    /**
     * Serves all file list, selection, download, lock, delete and album calls, so whatever list or
     * selection state it keeps is common to all of them.
     */
    private val mFileInfo by lazy { NovatekFileInfoList(mBuilder!!) }

    override fun onSocketStart(): Observable<Boolean> {
        // onSocketStart, onSocketMessage and onSocketStop all act on the same lazily created
        // client, so they refer to one connection object for the life of this manager.
        return mSocketImpl.isConnected()
    }

    override fun onSocketMessage(): Observable<CommonInfo> {
        return mSocketImpl.heartbeat()
    }

    override fun onSocketStop() {
        // Only clears the client's running flag and keeps the instance, so a later onSocketStart
        // reuses it. Calling this before any start still creates the client, because reading
        // mSocketImpl runs the lazy initializer.
        mSocketImpl.setRunning(false)
    }

    override fun getSupportCmdList(): Observable<String> {
        return mDeviceInfo.getDeviceName()
    }

    override fun getDeviceInfo(isReset: Boolean): Observable<DeviceInfo> {
        // isReset is passed through unchanged. The no-argument getDeviceInfo() further down
        // returns the helper's cached copy instead of going through this stream.
        return mDeviceInfo.getDeviceInfo(isReset)
    }

    /* 获取状态之类 */
    override fun getRecTime(): Observable<Int> {
        return mDeviceInfo.getRecTime()
    }

    override fun refreshFileInfo(info: DeviceFileInfo): Observable<DeviceFileInfo> {
        return mFileInfo.refreshFileInfo(info)
    }

    override fun getCameraNum(): Observable<CommonInfo> {
        return mDeviceInfo.getCameraNum()
    }

    override fun startLivePreview(): Observable<CommonInfo> {
        return mDeviceInfo.startLivePreview()
    }

    /* 获取当前WiFi信息 */
    override fun getDeviceWiFiInfo(isReset: Boolean): Observable<DeviceWiFiInfo> {
        return mDeviceInfo.getDeviceWiFiInfo(isReset)
    }

    /* 获取当前WiFi信息 */
    override fun getDeviceWiFiInfoByCache(): DeviceWiFiInfo? {
        // Synchronous counterpart of getDeviceWiFiInfo from the same helper; the return type is
        // nullable, so callers must handle null.
        return mDeviceInfo.getDeviceWiFiInfoByCache()
    }

    /* 获取设备SD卡信息*/
    override fun getSdCardInfo(): SdCardInfo? {
        // Returns a nullable value directly, unlike getSdInfo below, which returns a stream from
        // the same helper.
        return mDeviceInfo.getSdCardInfo()
    }

    override fun getSdCardStatus(): Observable<CommonInfo> {
        return mDeviceInfo.getSdCardStatus()
    }

    override fun getParkingFile(): Observable<Int> {
        return mFileInfo.getParkingFile()
    }

    override fun getSdInfo(): Observable<SdCardInfo> {
        return mDeviceInfo.getSdInfo()
    }

    override fun getSettingInfoList(): Observable<WiFiMenuInfo> {
        return mDeviceInfo.getSettingInfoList()
    }

    override fun getDeviceSettingInfo(): Observable<Map<String, String>> {
        return mDeviceInfo.getDeviceSettingInfo()
    }

    // 获取设置命令
    override fun getDeviceSettingList(info: Map<String, String>): Observable<List<DeviceSettingItemInfo>> {
        // The map has the same type that getDeviceSettingInfo emits, but it is converted into
        // items by the settings-command helper, not by the helper that produced it.
        return mDeviceAction.getDeviceSettingList(info)
    }

    override fun getFWVersion(isReset: Boolean): Observable<FWVersionInfo> {
        return mDeviceInfo.getFWVersion(isReset)
    }

    override fun getFWVersionByCache(): Observable<FWVersionInfo> {
        // Served by the settings-command helper, while getFWVersion is served by
        // NovatekDeviceActionImpl, so nothing in this class links the cached value to the last
        // getFWVersion result.
        return mDeviceAction.getFWVersionByCache()
    }

    override fun getFileCount(): Observable<Long> {
        return mFileInfo.getFileCount()
    }

    override fun refreshList(): Observable<MutableList<DeviceFileInfo>> {
        return mFileInfo.refreshList()
    }

    override fun initFileList(isRemote: Boolean): Observable<Long> {
        return mFileInfo.initFileList(isRemote)
    }

    override fun getPreviewPhotoList(fileInfo: DeviceFileInfo): Observable<PreviewPhotoInfo> {
        return mFileInfo.getPreviewPhotoList(fileInfo)
    }

    override fun getFileList(isRemote: Boolean, fileType: Int): Observable<MutableList<DeviceFileInfo>> {
        return mFileInfo.getFileList(isRemote, fileType)
    }

    override fun enableFileSelector(enable: Boolean): Observable<Boolean> {
        // Enabling the selector, select-all, counting and per-item toggles all call the same file
        // helper instance, so they read and change the same selection.
        return mFileInfo.enableFileSelector(enable)
    }

    override fun isSelectedAll(): Observable<Boolean> {
        return mFileInfo.isSelectedAll()
    }

    override fun setSelectAllState(isAll: Boolean): Observable<Boolean> {
        return mFileInfo.setSelectAllState(isAll)
    }

    override fun getSelectedCount(): Observable<Int> {
        return mFileInfo.getSelectedCount()
    }

    override fun setItemSelectState(data: DeviceFileInfo): Observable<DeviceFileInfo> {
        return mFileInfo.setItemSelectState(data)
    }

    override fun getFilePath(videoPath: String, fileName: String): Observable<String> {
        return mFileInfo.getFilePath(videoPath, fileName)
    }

    override fun getLiveUrl(): Observable<PreviewVideoUrlInfo> {
        return mDeviceInfo.getLiveUrl()
    }

    override fun refreshDownloadState(): Observable<DeviceFileInfo> {
        return mFileInfo.refreshDownloadState()
    }

    override fun refreshFileState(data: DeviceFileInfo): Observable<DeviceFileInfo> {
        return mFileInfo.refreshFileState(data)
    }

    override fun setLockStatus(fileInfo: DeviceFileInfo): Observable<CommonInfo> {
        return mFileInfo.setLockStatus(fileInfo)
    }

    override fun changePip(): Observable<CommonInfo> {
        return mDeviceInfo.changePip()
    }

    override fun isSupportLock(): Observable<Boolean> {
        return mDeviceInfo.isSupportLock()
    }

    override fun changeUploadOTA(state: Int): Observable<Int> {
        return mDeviceAction.changeUploadOTA(state)
    }

    override fun uploadFile(file: File, handler: Handler): Observable<Boolean> {
        // The Handler is handed to the settings-command helper unchanged; this class never posts
        // to it.
        return mDeviceAction.uploadFile(file, handler)
    }

    override fun deviceOTAFileDelete(fileName: String): Observable<String> {
        // setDataSource receives the file name, and each emitted result is reduced to its status
        // field, so callers get only that String per emission. Errors from the helper stream pass
        // through map unchanged.
        return mDeviceAction.setDataSource(fileName).map { it.status }
    }

    override fun changeDisk(targetDisk: Int): Observable<DiskInfo> {
        return mDeviceInfo.changeDisk(targetDisk)
    }

    override fun changeMode(mode: CmdMode): Observable<CommonInfo> {
        return mDeviceInfo.changeMode(mode)
    }

    override fun setRecordState(state: RecordState): Observable<CommonInfo> {
        return mDeviceInfo.setRecordState(state)
    }

    /* 设备拍照 */
    override fun deviceTakePicture(): Observable<CommonInfo> {
        return mDeviceInfo.deviceTakePicture()
    }

    override fun setRecordButtonEnable(): Observable<Long> {
        return mDeviceInfo.setRecordButtonEnable()
    }

    override fun syncDate(isAuto: Boolean): Observable<CommonInfo> {
        return mDeviceInfo.syncDate(isAuto)
    }

    override fun setBitrateAdjust(isEnable: Boolean): Observable<CommonInfo> {
        return mDeviceInfo.setBitrateAdjust(isEnable)
    }

    override fun deleteFile(delLocal: Boolean): Observable<DeviceFileInfo> {
        // delLocal is forwarded unchanged. The file helper decides which files are deleted, based
        // on its own selection state.
        return mFileInfo.deleteFile(delLocal)
    }

    override fun deleteLockedFile(): Observable<DeviceFileInfo> {
        return mFileInfo.deleteLockedFile()
    }

    override fun delLocalFileAndroidQ(): Observable<DeviceFileInfo> {
        return mFileInfo.delLocalFileAndroidQ()
    }

    override fun formatSd(par: String): Observable<CommonInfo> {
        return mDeviceInfo.formatSd(par)
    }

    override fun stopFile(diskInfo: DiskInfo): Observable<CommonInfo> {
        return mFileInfo.stopFile(diskInfo)
    }

    override fun setFileLockDef() {
        return mFileInfo.setFileLockDef()
    }

    override fun moveOrCopyFile(diskInfo: DiskInfo, useType: Int): Observable<DiskInfo> {
        return mFileInfo.moveOrCopyFile(diskInfo, useType)
    }

    override fun clearList() {
        return mFileInfo.clearList()
    }

    override fun clearException() {
        // Both error calls go to NovatekDeviceActionImpl, so an error saved here is handed to that
        // helper only, never to the file or socket helpers.
        mDeviceInfo.clearException()
    }

    override fun saveError(e: Throwable?) {
        mDeviceInfo.saveError(e)
    }

    override fun addDownloadTask(info: DeviceFileInfo): Observable<Int> {
        // Returns the helper's Int stream for the queued download. The task itself is managed by
        // the file helper, not by this class.
        return mFileInfo.addDownloadTask(info)
    }

    override fun fileIsLock(): Boolean {
        return mFileInfo.fileIsLock()
    }

    override fun preloadFileListByPage(currentPage: Int): Observable<Long> {
        // currentPage is forwarded unchanged to the helper's preloadFile.
        return mFileInfo.preloadFile(currentPage)
    }

    override fun deviceRestart(): Observable<CommonInfo> {
        return mDeviceAction.deviceRestart()
    }

    override fun deviceWiFiRestart(): Observable<CommonInfo> {
        return mDeviceInfo.deviceWiFiRestart()
    }

    override fun deviceSetPwd(password: String): Observable<CommonInfo> {
        return mDeviceInfo.deviceSetPwd(password)
    }

    override fun setDeviceSSID(ssid: String): Observable<CommonInfo> {
        return mDeviceAction.setDeviceSSID(ssid)
    }

    override fun deviceSetting(cmd: String, par: String, value: String): Observable<CommonInfo> {
        return mDeviceInfo.deviceSetting(cmd, par, value)
    }

    fun startConnect(): Observable<CommonInfo> {
        // Makes the same delegate call as startLivePreview, so both return the helper's
        // live-preview stream. stopConnect is the matching stop through stopLivePreview.
        return mDeviceInfo.startLivePreview()
    }

    fun stopConnect(): Observable<CommonInfo> {
        return mDeviceInfo.stopLivePreview()
    }

    override fun resetFactory(par: String): Observable<CommonInfo> {
        return mDeviceInfo.resetFactory(par)
    }

    override fun deviceKeepAlive(par: Int): Observable<CommonInfo> {
        return mDeviceAction.deviceKeepAlive(par)
    }

    override fun saveToAlbum(fileInfo: DeviceFileInfo): Observable<DeviceFileInfo> {
        return mFileInfo.saveToAlbum(fileInfo)
    }

    override fun saveCropFileInfo(path: String): Observable<String> {
        return mFileInfo.saveCropFileInfo(path)
    }

    override fun timerHeartBeatData(): Observable<CommonInfo> {
        return mSocketImpl.stopPreview()
    }

    override fun setFileUseState(useType: Int): Observable<Boolean> {
        return mFileInfo.setFileUseState(useType)
    }

    override fun getCacheFileListByPage(fileType: Int, currentPage: Int): Observable<List<DeviceFileInfo?>> {
        return mFileInfo.getCacheFileListByPage(fileType, currentPage)
    }

    override fun notifyFileState(path: String, useType: Int): Observable<DeviceFileInfo> {
        return mFileInfo.notifyFileState(path, useType)
    }

    fun getDeviceInfo(): DeviceInfo? {
        // Overloads the stream-returning getDeviceInfo(isReset). This version reads the helper's
        // cached DeviceInfo without issuing a request, and the result may be null.
        return mDeviceInfo.getCachedDeviceInfo()
    }

    override fun getRemotePhotoFileList(): Observable<Long> {
        return mFileInfo.getRemotePhotoFileList()
    }

    override fun reportError() {

    }

    fun getCommonSettingList(cmd: String): Observable<ArrayList<SettingInfo>> {
        // cmd is forwarded unchanged, and the settings-command helper builds the SettingInfo list
        // from it.
        return mDeviceAction.getSettingList(cmd)
    }

    fun setHearDecode(hardDecode: String) {
        // Passes the string to setHardDecode on the settings-command helper and returns nothing,
        // so callers get no confirmation or error from this call.
        mDeviceAction.setHardDecode(hardDecode)
    }

    fun getSoundEnable(): Observable<String> {
        return mDeviceAction.hardDecodeStatus
    }

    fun getMacInfo(): Observable<String> {
        return mDeviceInfo.getStatusString()
    }
}
