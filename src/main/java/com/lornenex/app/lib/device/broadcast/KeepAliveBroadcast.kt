/*
 * Sends a keep-alive request for each broadcast that carries a non-negative flag extra. The first
 * broadcast builds a network builder from the gateway URL and the receiver's own disposable set.
 * The lazy device bridge is then created from that builder. Each request starts from
 * NetManagerImpl.requireUseWiFi(), flatMaps into deviceKeepAlive(state), and adds its subscription
 * to the shared CompositeDisposable.
 */
package com.lornenex.app.lib.device.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.config.DeviceConstants
import com.lornenex.app.lib.device.module.CommonInfo
import com.lordenor.lib.net.AbNetDelegate
import com.lordenor.lib.net.NetManagerImpl
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class KeepAliveBroadcast : BroadcastReceiver() {
    companion object {
        private const val TAG = "KeepAliveBroadcast"
        const val EXTRA_FLAG = "extra_flag"
        const val DEVICE_KEEP_ALIVE_ACTION = "com.lornenex.app.lib.device.broadcast.KeepAliveBroadcast"
    }

    /**
     * Stays null until the first onReceive, and is reused by every later broadcast to this
     * instance.
     */
    private var mBuilder: AbNetDelegate.Builder? = null

    private val mCompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Lazy, so it is built only after onReceive has set mBuilder; reading it earlier fails the !!
     * check.
     */
    private val mDeviceAction: BaseDeviceBridge by lazy {
        DeviceManagerImpl(mBuilder!!)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (mBuilder == null) {
            mBuilder = AbNetDelegate.Builder(DeviceConstants.GATEWAY_URL, context)
            mBuilder!!.setLoadErrType(0)
                .setLoadType(0)
                .setCompositeDisposable(mCompositeDisposable)
            mBuilder!!.build()
        }
        // A missing extra yields -1, which is skipped; flag 0 or above, e.g. 2, is sent as the
        // state.
        val flag = intent.getIntExtra(EXTRA_FLAG, -1)
        if (flag >= 0) {
            sendKeepAlive(flag)
        }
    }

    private fun sendKeepAlive(state: Int) {
        // The keep-alive call runs only once this observable emits, because flatMap waits for each
        // emission.
        val observableType = NetManagerImpl.getInstance().requireUseWiFi()
        observableType
            .flatMap { mDeviceAction.deviceKeepAlive(state) }
            .subscribe(object : Observer<CommonInfo> {
                override fun onSubscribe(d: Disposable) {
                    mCompositeDisposable.add(d)
                }

                override fun onNext(data: CommonInfo) {

                }

                override fun onError(e: Throwable) {

                }

                override fun onComplete() {

                }

            })
    }
}
