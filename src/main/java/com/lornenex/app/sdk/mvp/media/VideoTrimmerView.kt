/*
 * Callbacks for a resolved video path and a finished trim.
 */
package com.lornenex.app.sdk.mvp.media

import com.lordenor.lib.mvp.MvpView

interface VideoTrimmerView : MvpView {

    fun onVideoUrl(filePath: String)

    fun onVideoEditOver(filePath: String)
}
