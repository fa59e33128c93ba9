/*
 * Loads the media tabs and prepares the device file list before showing the tabs. loadTabs picks
 * load type 31 for remote and 0 for local, then gets tabs from the tab control. It then runs
 * initFileList for the same source and only after that passes the tab list to the view. The tab
 * control and the device bridge are both created lazily from the same mBuilder.
 */
package com.lornenex.app.sdk.mvp.media

import android.content.Context
import com.lornenex.app.lib.device.BaseDeviceBridge
import com.lornenex.app.lib.device.DeviceManagerImpl
import com.lornenex.app.lib.device.mvp.BaseUrlPresenter
import com.lornenex.app.sdk.control.entity.MediaControlInfo
import com.lornenex.app.sdk.control.impl.MediaTabDelegate
import com.lornenex.app.sdk.control.impl.MediaTabSource
import com.lordenor.lib.net.ObserverCallback
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource

class MediaTabPresenter(context: Context) : BaseUrlPresenter<MediaTabView>(context) {

    private val controlLazy = lazy {
        MediaTabDelegate(mBuilder)
    }

    private val control: MediaTabSource
        get() = controlLazy.value

    private val deviceLazy = lazy {
        DeviceManagerImpl(mBuilder)
    }

    private val deviceBridge: BaseDeviceBridge
        get() = deviceLazy.value

    fun loadTabs(isRemote: Boolean) {
        if (isRemote) {
            mBuilder.setLoadType(31)
        } else {
            mBuilder.setLoadType(0)
        }
        ifViewAttached { view ->
            control.loadTabs(isRemote)
                .flatMap { loadFileList(isRemote, it) }
                .subscribe(object : ObserverCallback<List<MediaControlInfo>>(mBuilder.build(view)) {
                    override fun onNext(list: List<MediaControlInfo>) {
                        view.showTabList(list)
                    }

                })
        }
    }

    /**
     * Each emission of initFileList is replaced by the tab list. The view gets the tabs once per
     * emission, and gets none if initFileList completes without emitting.
     */
    private fun loadFileList(isRemote: Boolean, list: List<MediaControlInfo>): ObservableSource<List<MediaControlInfo>> {
        return deviceBridge.initFileList(isRemote)
            .flatMap {
                Observable.just(list)
            }
    }


}
