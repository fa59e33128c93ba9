/*
 * View contract for Wi-Fi errors, location errors and device-connection success.
 */
package com.lornenex.app.sdk.mvp.device

import com.lordenor.lib.mvp.MvpView

interface DeviceConnectView : MvpView {
    fun showLocationError()

    fun showWiFiEnableError()

    fun onConnectSuccess()
}
