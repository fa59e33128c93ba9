/*
 * Presenter that checks Wi-Fi and then talks to the camera through its device bridge to confirm a
 * connection. checkConnection needs an attached view. The Wi-Fi check leads to a location error, a
 * Wi-Fi error or the connect step. Connecting first fetches the supported command list and then
 * the firmware version, and success is reported only when that chain completes.
 */
package com.lornenex.app.sdk.mvp.device

import android.content.Context
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.exception.LocationException
import com.lornenex.app.lib.device.exception.WiFiException
import com.lornenex.app.lib.device.module.FWVersionInfo
import com.lornenex.app.lib.device.mvp.BaseUrlPresenter
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.net.NetManagerImpl
import com.lordenor.lib.net.ObserverCallback
import io.reactivex.rxjava3.core.ObservableSource

/**
 * 相机WIFI连接
 */
class DeviceConnectPresenter (context: Context) : BaseUrlPresenter<DeviceConnectView>(context) {
    private val deviceManager : BaseDeviceBridge by lazy {
        DeviceManagerImpl(mBuilder)
    }

    private fun getBridge() : BaseDeviceBridge{
        return deviceManager
    }
    fun checkConnection(){
        ifViewAttached {
            checkWiFiAndConnect(it)
        }
    }
    /**
     * A non-null SSID counts as being on Wi-Fi. A null SSID or a WiFiException shows the Wi-Fi
     * error, and a LocationException shows the location error.
     */
    private fun checkWiFiAndConnect(view : DeviceConnectView) {
        try {
            if(NetManagerImpl.getInstance().getWiFiSSID() != null){
                connectDevice(view)
            }else{
                view.showWiFiEnableError()
            }
        }catch (e : Exception){
            if(e is LocationException){
                view.showLocationError()
            }else if(e is WiFiException){
                view.showWiFiEnableError()
            }
        }
    }

    private fun connectDevice(view: DeviceConnectView) {
        mBuilder.setConnectTimeout(3)
        // Each emitted command list triggers one firmware-version request with the argument true.
        getBridge().getSupportCmdList().flatMap {
            queryFwVersion(it)
        }
            .subscribe(ConnectObserver(view, mBuilder.build(view)))
    }

    private fun queryFwVersion(s: String) : ObservableSource<FWVersionInfo> {
        return getBridge().getFWVersion(true)
    }

    /**
     * Ignores each firmware value. onConnectSuccess runs only after the base class handles
     * completion, so a chain that ends in an error never reports success.
     */
    class ConnectObserver(private val view: DeviceConnectView, delegate: AbNetDelegate) : ObserverCallback<FWVersionInfo>(delegate){
        override fun onNext(t: FWVersionInfo) {
        }

        override fun onError(e: Throwable) {
            super.onError(e)
        }

        override fun onComplete() {
            super.onComplete()
            view.onConnectSuccess()
        }
    }
}
