/*
 * Presenter that fetches the current player choice and shows its item name on the attached
 * AboutView. requestPlayerCore works only through ifViewAttached, which passes the view into the
 * block. The fetch then sets load type 0 on the shared mBuilder and builds the observer from it
 * for that view. It subscribes to the lazily created PlayerChooseDelegate, which is exposed only
 * as PlayerChooseSource.
 */
package com.lornenex.app.sdk.mvp.about

import android.content.Context
import com.lornenex.app.lib.device.mvp.BaseUrlPresenter
import com.lornenex.app.sdk.control.entity.PlayerChooseInfo
import com.lornenex.app.sdk.control.impl.PlayerChooseDelegate
import com.lornenex.app.sdk.control.impl.PlayerChooseSource
import com.lordenor.lib.net.ObserverCallback

class AboutPresenter (context : Context) : BaseUrlPresenter<AboutView>(context){
    private val control by lazy {
        PlayerChooseDelegate(mBuilder)
    }

    fun requestPlayerCore() {
        ifViewAttached {
            fetPlayerCore(it)
        }
    }
    private fun getControl() : PlayerChooseSource {
        return control
    }

    private fun fetPlayerCore(view : AboutView) {
        mBuilder.setLoadType(0)
        getControl().getSelectedItem().subscribe(object : ObserverCallback<PlayerChooseInfo>(
            mBuilder.build(view)
        ) {
            override fun onNext(t: PlayerChooseInfo) {
                view.onPlayerCore(t.itemName)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
            }
        })
    }
}
