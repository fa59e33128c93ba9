package com.lornenex.app.sdk.base

/**
 * Told when the Wi-Fi dialog is done, so the home screen can try connecting again.
 */
interface WifiConnectCallback {
    fun onConnectResult()
}
