/*
 * Turns each photo preview action into one request on a lazily created device bridge and passes
 * the emitted value to the attached PhotoPreviewView. Each method sets mBuilder.loadType, then
 * inside ifViewAttached subscribes with an ObserverCallback built from mBuilder and that view,
 * calling one view method from onNext.
 */
package com.lornenex.app.sdk.mvp.preview

import android.content.Context
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.PreviewPhotoInfo
import com.lornenex.app.lib.device.mvp.BasePresenter
import com.lordenor.lib.net.ObserverCallback

class PhotoPreviewPresenter(context: Context) : BasePresenter<PhotoPreviewView>(context) {

    /**
     * Built on first use from the shared mBuilder, so constructing the presenter creates no
     * bridge; later calls reuse that one instance.
     */
    private val deviceManagerLazy = lazy { DeviceManagerImpl(mBuilder) }
    private inline val getDeviceBridge: BaseDeviceBridge get() = deviceManagerLazy.value

    fun startDownload(info: DeviceFileInfo) {
        // Set before build(it) runs below, so this request's callback gets this value rather than
        // one left by an earlier call.
        mBuilder.loadType = 0

        ifViewAttached {
            getDeviceBridge.addDownloadTask(info)
                .subscribe(object :
                    ObserverCallback<Int>(mBuilder.build(it)) {
                    override fun onNext(result: Int) {
                        // The Int from the download task is ignored; the view only learns that the
                        // task was added.
                        it.onStartDownloadCallback()
                    }
                })
        }
    }

    fun loadPhotoList(fileInfo: DeviceFileInfo) {
        mBuilder.loadType = 0

        ifViewAttached {
            getDeviceBridge.getPreviewPhotoList(fileInfo)
                .subscribe(object : ObserverCallback<PreviewPhotoInfo>(mBuilder.build(it)) {
                    override fun onNext(t: PreviewPhotoInfo) {
                        it.onPhotoList(t)
                    }
                })
        }
    }

    fun saveToAlbum(fileInfo: DeviceFileInfo) {
        mBuilder.loadType = 31

        ifViewAttached {
            getDeviceBridge.saveToAlbum(fileInfo)
                .subscribe(object : ObserverCallback<DeviceFileInfo>(mBuilder.build(it)) {
                    override fun onNext(t: DeviceFileInfo) {
                        it.onSaveToAlbumResult(t)
                    }
                })
        }

    }

    fun shareFile(photoPath: String, fileName: String) {
        mBuilder.loadType = 31

        ifViewAttached {
            getDeviceBridge.getFilePath(photoPath, fileName)
                .subscribe(object : ObserverCallback<String>(mBuilder.build(it)) {
                    override fun onNext(t: String) {
                        it.onShareUrl(t)
                    }
                })
        }

    }

    fun refreshFileInfo(info: DeviceFileInfo) {
        mBuilder.loadType = 0
        ifViewAttached {
            getDeviceBridge.refreshFileInfo(info)
                .subscribe(object : ObserverCallback<DeviceFileInfo>(mBuilder.build(it)) {
                    override fun onNext(t: DeviceFileInfo) {
                        // A refresh is reported through onDownloadResult; this view has no
                        // separate refresh callback.
                        it.onDownloadResult(t)
                    }
                })
        }
    }
}
