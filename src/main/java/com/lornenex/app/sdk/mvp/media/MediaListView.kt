/*
 * Callbacks for a media list: onList takes a whole list, onDataChange a single entry.
 */
package com.lornenex.app.sdk.mvp.media

import com.lornenex.app.sdk.control.entity.PlayerChooseInfo
import com.lordenor.lib.mvp.MvpView

interface MediaListView : MvpView {
    fun onList(list: List<PlayerChooseInfo>)

    /**
     * index gives the position of data within the list from onList.
     */
    fun onDataChange(index: Int, data: PlayerChooseInfo)
}
