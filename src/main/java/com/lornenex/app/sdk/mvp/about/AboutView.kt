/*
 * View contract that receives the selected player's name for display.
 */
package com.lornenex.app.sdk.mvp.about

import com.lordenor.lib.mvp.MvpView

interface  AboutView : MvpView {

    fun onPlayerCore(playerName : String)
}
