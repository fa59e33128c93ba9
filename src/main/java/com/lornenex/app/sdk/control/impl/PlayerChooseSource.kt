/*
 * Contract for listing the player options, changing the selected one and reading the current
 * selection, each as an Observable.
 */
package com.lornenex.app.sdk.control.impl

import com.lornenex.app.sdk.control.entity.PlayerChooseInfo
import io.reactivex.rxjava3.core.Observable

interface PlayerChooseSource {
    fun loadItems():Observable<List<PlayerChooseInfo>>
    fun selectItem(index: Int):Observable<List<PlayerChooseInfo>>
    fun getSelectedItem():Observable<PlayerChooseInfo>
}
