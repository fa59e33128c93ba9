/*
 * Supplies a fresh MediaCrop per call, serving as a lazy initializer.
 */
package com.lornenex.app.sdk.mvp.media

import com.lornenex.app.lib.media.crop.MediaCrop

internal object MediaCropProvider : () -> MediaCrop {
    override fun invoke(): MediaCrop {
        return MediaCrop()
    }
}
