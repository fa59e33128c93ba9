/*
 * Callbacks that PreviewPresenter uses to show device state, open screens and report finished
 * steps.
 */
package com.lornenex.app.sdk.mvp.preview

import com.lornenex.app.lib.device.module.DiskInfo
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lordenor.lib.mvp.MvpView

interface PreviewView : MvpView {

    fun showRecordState(state: Boolean)

    fun setPreviewUrl(url: String)

    /**
     * The default of 1 is used when the device reports no camera count.
     */
    fun showCameraNum(num: Int = 1)

    fun showMovieSize(size: String)

    /**
     * 开始预览
     */
    fun onStartPlay()

    fun onTakePictureResult()

    fun onStartView(viewId: Int)

    fun onStartToFile(diskInfo: DiskInfo?)

    fun onButtonRecordEnable()

    fun onDownloadParking()

    fun showMultiDiskSelect(sdCardInfo: SdCardInfo?, defDisk: Int)
}
