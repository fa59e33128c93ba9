/*
 * Presenter that loads SD-card information through a lazily built device bridge and passes its
 * option list to the attached view. loadSdCardInfo sets load type 31 on the shared mBuilder before
 * checking for a view. The observer is then built from that builder for the view.
 */
package com.lornenex.app.sdk.mvp.device

import android.content.Context
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.module.SdCardInfo
import com.lornenex.app.lib.device.mvp.BaseUrlPresenter
import com.lordenor.lib.net.ObserverCallback

/**
 * SD卡状态
 */
class SdCardPresenter  (context: Context) : BaseUrlPresenter<SdCardView>(context){
    private val deviceManager : BaseDeviceBridge by lazy {
        DeviceManagerImpl(mBuilder)
    }

    private fun getBridge() : BaseDeviceBridge {
        return deviceManager
    }
    fun loadSdCardInfo(){
        mBuilder.setLoadType(31)
        ifViewAttached {
            fetchSdCardInfo(it)
        }
    }

    private fun fetchSdCardInfo(view: SdCardView) {
        getBridge().getSdInfo().subscribe(object : ObserverCallback<SdCardInfo>(mBuilder.build(view)){
            override fun onNext(t: SdCardInfo) {
                view.showDiskInfo(t.list.option)
            }
        })
    }
}
