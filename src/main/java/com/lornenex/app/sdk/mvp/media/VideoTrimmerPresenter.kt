/*
 * Gets a playable file path for a video and trims videos for a VideoTrimmerView. A device bridge
 * and a MediaCrop are each created lazily on first use. Trimming is chained into saving the
 * cropped file through the bridge. The saved path goes to the view only after the whole stream
 * completes. Both operations set load type 31 on the shared mBuilder before building their
 * ObserverCallback.
 */
package com.lornenex.app.sdk.mvp.media

import android.content.Context
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.mvp.BasePresenter
import com.lornenex.app.lib.media.crop.MediaCrop
import com.lornenex.app.sdk.R
import com.lordenor.lib.net.ObserverCallback
import io.reactivex.rxjava3.core.ObservableSource

class VideoTrimmerPresenter(context: Context) : BasePresenter<VideoTrimmerView>(context) {
    /**
     * The bridge shares mBuilder with this presenter and is built only when first used.
     */
    private val deviceLazy = lazy {
        DeviceManagerImpl(mBuilder)
    }
    private val device: BaseDeviceBridge by deviceLazy

    /**
     * MediaCropProvider is a () -> MediaCrop, so it can be passed directly as the lazy
     * initializer.
     */
    private val cropLazy = lazy(MediaCropProvider)
    private val crop: MediaCrop by cropLazy


    fun loadVideoUrl(videoPath: String, fileName: String) {
        // This runs before the attach check, so mBuilder's load type changes even when no view is
        // attached.
        mBuilder.setLoadType(31)
        ifViewAttached {
            device
                .getFilePath(videoPath, fileName)
                .subscribe(object : ObserverCallback<String>(mBuilder.build(it)) {
                    override fun onNext(videoPath: String) {
                        it.onVideoUrl(videoPath)
                    }
                })
        }
    }

    fun cropVideo(videoPath: String, startTime: Long, endTime: Long) {
        mBuilder.setLoadType(31)
        ifViewAttached {
            crop
                .trimVideo(
                    mContext,
                    startTime,
                    endTime,
                    videoPath,
                    mContext.resources.getString(R.string.app_name),
                    "video"
                )
                .flatMap { saveCropFile(it) }
                .subscribe(object : ObserverCallback<String>(mBuilder.build(it)) {
                    // Holds the last emitted value; earlier emissions are overwritten.
                    var videoSource: String? = null
                    override fun onNext(videoSource: String) {
                        this.videoSource = videoSource
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // A null or empty result, such as completion with no emission, reaches no
                        // view callback.
                        videoSource?.takeIf { it.isNotEmpty() }?.run {
                            it.onVideoEditOver(this)
                        }
                    }
                })
        }
    }

    private fun saveCropFile(s: String): ObservableSource<String> {
        return device.saveCropFileInfo(s)
    }

}
