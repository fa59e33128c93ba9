/*
 * Lists the callbacks the photo preview presenter calls from its onNext handlers: photo list,
 * album save, refreshed file info, download start and share path.
 */
package com.lornenex.app.sdk.mvp.preview

import com.lornenex.app.lib.device.module.DeviceFileInfo
import com.lornenex.app.lib.device.module.PreviewPhotoInfo
import com.lordenor.lib.mvp.MvpView

interface PhotoPreviewView : MvpView {

    fun onPhotoList(photoInfo: PreviewPhotoInfo)

    fun onSaveToAlbumResult(fileInfo: DeviceFileInfo)

    fun onDownloadResult(result: DeviceFileInfo)

    fun onStartDownloadCallback()

    fun onShareUrl(photoUrl: String)

}
