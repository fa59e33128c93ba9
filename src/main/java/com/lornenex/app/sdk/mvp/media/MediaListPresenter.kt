/*
 * Loads lists of PlayerChooseInfo for a MediaListView through a lazily built PlayerChooseDelegate
 * that shares the presenter's mBuilder. Each load sets a load type on mBuilder and then builds an
 * ObserverCallback from it, so the type must be set before build(it). Loads run only while a view
 * is attached, and each emitted list goes to onList.
 */
package com.lornenex.app.sdk.mvp.media

import android.content.Context
import com.lornenex.app.lib.device.mvp.BasePresenter
import com.lornenex.app.sdk.control.entity.PlayerChooseInfo
import com.lornenex.app.sdk.control.impl.PlayerChooseDelegate
import com.lornenex.app.sdk.control.impl.PlayerChooseSource
import com.lordenor.lib.net.ObserverCallback

class MediaListPresenter(context: Context) : BasePresenter<MediaListView>(context) {


    /**
     * The delegate is created on first use of control, with the same mBuilder instance the
     * presenter configures.
     */
    private val controlLazy = lazy {
        PlayerChooseDelegate(mBuilder)
    }

    private val control: PlayerChooseSource by controlLazy


    fun loadAll() = ifViewAttached {

        // The type is set inside ifViewAttached, so a detached view leaves mBuilder unchanged.
        mBuilder
            .setLoadType(31)
        control
            .loadItems()
            .subscribe(object : ObserverCallback<List<PlayerChooseInfo>>(mBuilder.build(it)) {
                override fun onNext(videoUrls: List<PlayerChooseInfo>) {
                    it.onList(videoUrls)
                }
            })
    }

    fun loadPage(index: Int) = ifViewAttached {

        // A different load type from loadAll, set before this callback is built.
        mBuilder
            .setLoadType(0)
        control
            .selectItem(index)
            .subscribe(object : ObserverCallback<List<PlayerChooseInfo>>(mBuilder.build(it)) {
                override fun onNext(videoUrls: List<PlayerChooseInfo>) {
                    it.onList(videoUrls)
                }
            })
    }


}
