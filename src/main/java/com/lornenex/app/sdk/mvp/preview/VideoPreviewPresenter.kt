/*
 * Turns video preview actions into requests on two lazily created sources, a VideoInfoImpl and a
 * device bridge, both built from the shared mBuilder, and relays results to the attached
 * VideoPreviewView. initView must run before isMapEnabled() returns anything useful, since the
 * flag is written only there. showMapOrLock chooses between a map track path for local files and a
 * chained width and lock support check. The other actions mirror the photo presenter, each setting
 * mBuilder.loadType before building its ObserverCallback.
 */
package com.lornenex.app.sdk.mvp.preview

import android.content.Context
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.module.CommonInfo
import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.mvp.BaseUrlPresenter
import com.lornenex.app.lib.parse.control.entity.MapPlatform
import com.lornenex.app.lib.parse.control.entity.MapPlatformInfo
import com.lornenex.app.lib.parse.control.impl.VideoInfoImpl
import com.lordenor.lib.net.ObserverCallback

class VideoPreviewPresenter(context: Context) :
    BaseUrlPresenter<VideoPreviewView>(context) {

    private val videoInfoLazy = lazy { VideoInfoImpl(mBuilder) }
    private inline val getVideoInfo get() = videoInfoLazy.value

    private val deviceManagerLazy = lazy { DeviceManagerImpl(mBuilder) }
    private inline val getDeviceBridge: BaseDeviceBridge get() = deviceManagerLazy.value

    /**
     * Stays false until initView runs for a non-remote file; a remote initView leaves whatever
     * value it already had.
     */
    private var isMapEnabled: Boolean = false

    fun isMapEnabled() = isMapEnabled

    fun initView(isRemote: Boolean) {
        ifViewAttached {
            if (isRemote) {
                // Remote previews use the interface defaults, so the view gets false and -1 and no
                // platform lookup happens.
                it.onInitView()
            } else {
                val currentMapPlatform = getVideoInfo.getMapPlatform()
                // Only the BAIDU and AUTO values enable the map; the view below still receives
                // true with the raw platform value either way.
                isMapEnabled =
                    currentMapPlatform == MapPlatform.BAIDU.value || currentMapPlatform == MapPlatform.AUTO.value

                it.onInitView(true, currentMapPlatform)
            }
        }
    }

    fun showMapOrLock(info: DeviceFileInfo, mIsRemote: Boolean) {
        mBuilder.loadType = 31

        ifViewAttached {
            // The map path needs both a non-empty localPath and a local preview; a remote file
            // with a localPath still takes the width branch.
            if (!(info.localPath.isNullOrEmpty()) && !mIsRemote) {
                getVideoInfo.getTrackList(info)
                    .subscribe(object : ObserverCallback<MapPlatformInfo>(
                        mBuilder.build(it)
                    ) {
                        override fun onNext(result: MapPlatformInfo) {
                            it.onShowMap(result)
                        }
                    })
            } else {
                getVideoInfo.getVideoWidth(info)
                    .flatMap { videoWidth ->
                        it.onUseDownload(videoWidth > 0)

                        getDeviceBridge.isSupportLock()
                    }
                    .subscribe(object : ObserverCallback<Boolean>(mBuilder.build(it)) {
                        override fun onNext(result: Boolean) {
                            it.apply {
                                // A false lock support result reaches onNext but shows nothing.
                                if (result) {
                                    onShowLock()
                                }
                            }
                        }
                    })
            }
        }
    }

    fun startDownload(info: DeviceFileInfo) {
        mBuilder.loadType = 0

        ifViewAttached {
            getDeviceBridge.addDownloadTask(info)
                .subscribe(object :
                    ObserverCallback<Int>(mBuilder.build(it)) {
                    override fun onNext(result: Int) {
                        it.onStartDownloadCallback()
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

    fun shareFile(videoPath: String, fileName: String) {
        mBuilder.loadType = 31

        ifViewAttached {
            getDeviceBridge.getFilePath(videoPath, fileName)
                .subscribe(object : ObserverCallback<String>(mBuilder.build(it)) {
                    override fun onNext(t: String) {
                        it.onShareUrl(t)
                    }
                })
        }

    }

    fun toggleLock(fileInfo: DeviceFileInfo) {
        mBuilder.loadType = 0

        ifViewAttached {
            getDeviceBridge.setLockStatus(fileInfo)
                .subscribe(object : ObserverCallback<CommonInfo>(mBuilder.build(it)) {
                    override fun onNext(t: CommonInfo) {
                        // A status of "0" counts as success; any other value reports false.
                        it.onLockChangeResult(t.status == "0")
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
                        it.onPlayResume(t)
                    }
                })
        }
    }
}
