package com.lornenex.app.sdk.base

/**
 * Process-wide state of the module: whether the map SDK was initialised.
 */
object AppSdkState {
    var sdkInited: Boolean = false
}
