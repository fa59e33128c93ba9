/*
 * Receives the tab list once the presenter has prepared the file list.
 */
package com.lornenex.app.sdk.mvp.media

import com.lornenex.app.sdk.control.entity.MediaControlInfo
import com.lordenor.lib.mvp.MvpView

interface MediaTabView : MvpView {
    fun showTabList(list: List<MediaControlInfo>)
}
