/*
 * Drives a media file list screen: each method sets a load type on the shared mBuilder and, inside
 * ifViewAttached, chains device bridge calls whose results go to MediaFileView. The selection,
 * edit-mode, download, delete and move/copy flows use flatMap, so each view update is made before
 * the next bridge call starts. Every method that builds an observer calls setLoadType before
 * mBuilder.build(view). The bridge and the file control are both created lazily and given the same
 * mBuilder.
 */
package com.lornenex.app.sdk.mvp.media

import android.content.Context
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.exception.DeleteException
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.mvp.BaseUrlPresenter
import com.lornenex.app.sdk.control.impl.PlayerChooseDelegate
import com.lornenex.app.sdk.control.impl.PlayerChooseSource
import com.lordenor.lib.net.ObserverCallback

class MediaFilePresenter (context: Context) : BaseUrlPresenter<MediaFileView>(context) {
    /**
     * Created on first use of deviceBridge, so detachView creates the manager if no other method
     * has used it yet.
     */
    private val deviceLazy = lazy {
        DeviceManagerImpl(mBuilder)
    }

    private val deviceBridge: BaseDeviceBridge
        get() = deviceLazy.value

    private val fileControlLazy = lazy {
        PlayerChooseDelegate(mBuilder)
    }

    private val fileControl: PlayerChooseSource
        get() = fileControlLazy.value

    override fun detachView() {
        deviceBridge.clearList()
        super.detachView()
    }

    /**
     * subscribe() is called with no observer, so nothing here reacts to what loadItems emits.
     */
    fun startFileControl() {
        fileControl.loadItems().subscribe()
    }

    /**
     * 刷新文件下载的状态
     */
    fun refreshDownloadStates(){
        mBuilder.setLoadType(0)
        ifViewAttached { view ->
            deviceBridge.refreshDownloadState()
                .subscribe(object : ObserverCallback<DeviceFileInfo>(mBuilder.build(view)) {
                    override fun onNext(fileInfo: DeviceFileInfo) {
                        view.onNotifyItem(fileInfo)
                    }
                })
        }
    }
    /**
     * mediaType has no default and follows isRemote, so a caller who wants isRemote = false must
     * pass mediaType by name, e.g. loadMediaList(mediaType = t).
     */
    fun loadMediaList(isRemote:Boolean=false, mediaType: Int) {
        mBuilder.setLoadType(47)
        ifViewAttached { view ->
            deviceBridge.getFileList(isRemote, mediaType)
                .subscribe(object : ObserverCallback<List<DeviceFileInfo>>(mBuilder.build(view)) {
                    override fun onNext(list: List<DeviceFileInfo>) {
                        view.showMediaList(list)
                    }

                })
        }
    }

    /**
     * Toggles one item, then updates the view in order: the changed item, the selected count, then
     * the select-all flag. Only the final Boolean reaches the observer.
     */
    fun selectItem(data: DeviceFileInfo) {
        mBuilder.setLoadType(0)
        ifViewAttached { view ->
            deviceBridge.setItemSelectState(data)
                .flatMap {
                    view.onNotifyItem(it)
                    deviceBridge.getSelectedCount()
                }
                .flatMap {
                    view.onNotifyShowSelectedNum(it)
                    deviceBridge.isSelectedAll()
                }
                .subscribe(object : ObserverCallback<Boolean>(mBuilder.build(view)) {
                    override fun onNext(isSelectAll: Boolean) {
                        view.onNotifyListCheckSelectedAll(isSelectAll)
                    }
                })
        }
    }

    /**
     * The value from enableFileSelector is ignored. The view is switched into or out of edit mode
     * first, then given the selected count, the refreshed list and the select-all flag, in that
     * order.
     */
    fun setEditEnabled(editEnable: Boolean) {
        mBuilder.setLoadType(0)
        ifViewAttached { view ->
            deviceBridge.enableFileSelector(editEnable)
                .flatMap {
                    view.onNotifyList(editEnable)
                    deviceBridge.getSelectedCount()
                }
                .flatMap {
                    view.onNotifyShowSelectedNum(it)
                    deviceBridge.refreshList()
                }
                .flatMap {
                    view.refreshList(it)
                    deviceBridge.isSelectedAll()
                }
                .subscribe(object : ObserverCallback<Boolean>(mBuilder.build(view)) {
                    override fun onNext(isSelectAll: Boolean) {
                        view.onNotifyListCheckSelectedAll(isSelectAll)
                    }
                })
        }
    }

    /**
     * Follows the same sequence as setEditEnabled but without the edit-mode notification. The view
     * sees the new state only through the count, the refreshed list and the select-all flag.
     */
    fun setSelectAll(isAll: Boolean) {
        mBuilder.setLoadType(0)
        ifViewAttached { view ->
            deviceBridge.setSelectAllState(isAll)
                .flatMap {
                    deviceBridge.getSelectedCount()
                }
                .flatMap {
                    view.onNotifyShowSelectedNum(it)
                    deviceBridge.refreshList()
                }
                .flatMap {
                    view.refreshList(it)
                    deviceBridge.isSelectedAll()
                }
                .subscribe(object : ObserverCallback<Boolean>(mBuilder.build(view)) {
                    override fun onNext(isSelectAll: Boolean) {
                        view.onNotifyListCheckSelectedAll(isSelectAll)
                    }
                })
        }
    }

    /**
     * Sets file use state 2, leaves edit mode and shows the refreshed list.
     * onStartDownloadCallback is in onComplete, so it runs only after every refreshed list has
     * been delivered.
     */
    fun startDownload() {
        mBuilder.setLoadType(0)
        ifViewAttached { view ->
            deviceBridge.setFileUseState(2)
                .flatMap {
                    view.onNotifyList(false)
                    deviceBridge.refreshList()
                }
                .subscribe(object : ObserverCallback<List<DeviceFileInfo>>(mBuilder.build(view)) {
                    override fun onNext(list: List<DeviceFileInfo>) {
                        view.refreshList(list)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        view.onStartDownloadCallback()
                    }
                })
        }
    }

    /**
     * Each DeviceFileInfo emitted by delLocalFileAndroidQ is removed from the view as it arrives.
     */
    fun deleteLocalFiles() {
        mBuilder.setLoadType(31)
        ifViewAttached { view ->
            deviceBridge.delLocalFileAndroidQ()
                .subscribe(object : ObserverCallback<DeviceFileInfo>(mBuilder.build(view)) {
                    override fun onNext(data: DeviceFileInfo) {
                        view.onRemoveItem(data)
                    }
                })
        }
    }

    /**
     * Sets file use state 1, leaves edit mode and shows the refreshed list before deleteFile(true)
     * starts. The view is therefore out of edit mode before the first deleted item is removed.
     */
    fun deleteSelectedFiles() {
        mBuilder.setLoadType(31)
        ifViewAttached { view ->
            deviceBridge.setFileUseState(1)
                .flatMap {
                    view.onNotifyList(false)
                    deviceBridge.refreshList()
                }
                .flatMap {
                    view.refreshList(it)
                    deviceBridge.deleteFile(true)
                }
                .subscribe(object : ObserverCallback<DeviceFileInfo>(mBuilder.build(view)) {
                    override fun onNext(data: DeviceFileInfo) {
                        view.onRemoveItem(data)
                    }

                    // A completed delete is still reported as failed when fileIsLock() is true.
                    // The lock is reset with setFileLockDef before the view is told.
                    override fun onComplete() {
                        super.onComplete()
                        if (deviceBridge.fileIsLock()) {
                            deviceBridge.setFileLockDef()
                            view.onDeleteError()
                        }
                    }

                    // Only a DeleteException reaches onDeleteError; any other error gets only the
                    // base callback's handling.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is DeleteException) {
                            view.onDeleteError()
                        }
                    }
                })
        }
    }

    /**
     * The same useType goes to both setFileUseState and moveOrCopyFile. Progress arrives as a
     * series of DiskInfo emissions.
     */
    fun moveOrCopyFiles(diskInfo: DiskInfo, useType: Int) {
        mBuilder.setLoadType(0)
        ifViewAttached { view ->
            deviceBridge.setFileUseState(useType)
                .flatMap {
                    view.onNotifyList(false)
                    deviceBridge.refreshList()
                }
                .flatMap {
                    view.refreshList(it)
                    deviceBridge.moveOrCopyFile(diskInfo, useType)
                }
                .subscribe(object : ObserverCallback<DiskInfo>(mBuilder.build(view)) {
                    override fun onNext(disk: DiskInfo) {
                        // Builds a progress label from the emitted counters, e.g. exeIndex 3 and
                        // totalCount 10 give "3/10".
                        val text = "${disk.exeIndex}/${disk.totalCount}"
                        view.onFileOperationProgress(disk.exeFileName!!, text)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        view.onFileComplete()
                    }

                    // onFileComplete is called on error as well as on completion, so the view gets
                    // the same end signal however the stream ends.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        view.onFileComplete()
                    }
                })
        }
    }

    /**
     * The CommonInfo result is ignored because onNext is empty; only the base callback's own
     * handling runs.
     */
    fun stopFile(diskInfo: DiskInfo) {
        mBuilder.setLoadType(0)
        ifViewAttached { view ->
            deviceBridge.stopFile(diskInfo)
                .subscribe(object : ObserverCallback<CommonInfo>(mBuilder.build(view)) {
                    override fun onNext(t: CommonInfo) {
                    }
                })
        }
    }

    /**
     * Each DeviceFileInfo returned for this path and useType is removed from the list, not redrawn
     * in place as refreshFileState does.
     */
    fun notifyFileState(path: String, useType: Int) {
        mBuilder.setLoadType(0)
        ifViewAttached { view ->
            deviceBridge.notifyFileState(path, useType)
                .subscribe(object : ObserverCallback<DeviceFileInfo>(mBuilder.build(view)) {
                    override fun onNext(info: DeviceFileInfo) {
                        view.onRemoveItem(info)
                    }
                })
        }
    }

    /**
     * The updated item is redrawn in place through onNotifyItem, the same path
     * refreshDownloadStates uses.
     */
    fun refreshFileState(data: DeviceFileInfo) {
        mBuilder.setLoadType(0)
        ifViewAttached { view ->
            deviceBridge.refreshFileState(data)
                .subscribe(object : ObserverCallback<DeviceFileInfo>(mBuilder.build(view)) {
                    override fun onNext(fileInfo: DeviceFileInfo) {
                        view.onNotifyItem(fileInfo)
                    }
                })
        }
    }
}
