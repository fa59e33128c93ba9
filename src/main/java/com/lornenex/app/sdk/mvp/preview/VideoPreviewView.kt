/*
 * Callbacks the video preview presenter calls to set up the screen and report map, lock, download,
 * album, share and playback results.
 */
package com.lornenex.app.sdk.mvp.preview

import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.parse.control.entity.MapPlatformInfo
import com.lordenor.lib.mvp.MvpView

interface VideoPreviewView : MvpView {

    /**
     * The defaults are what a remote preview receives.
     */
    fun onInitView(isShowMap: Boolean = false, mapPlatform: Int = -1)

    fun onShowMap(mapInfo: MapPlatformInfo)

    fun onShowLock()

    fun onLockChangeResult(success: Boolean)

    fun onUseDownload(isDownload: Boolean)

    fun onSaveToAlbumResult(fileInfo: DeviceFileInfo)

    fun onShareUrl(videoUrl: String)

    fun onStartDownloadCallback()

    fun onPlayResume(fileInfo: DeviceFileInfo)
}
