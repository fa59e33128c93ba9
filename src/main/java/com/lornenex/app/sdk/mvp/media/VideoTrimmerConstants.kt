/*
 * Holds only a private log tag, so nothing outside this object can read it.
 */
package com.lornenex.app.sdk.mvp.media

object VideoTrimmerConstants {
    private const val TAG = "VideoTrimmerPresenter"
}
