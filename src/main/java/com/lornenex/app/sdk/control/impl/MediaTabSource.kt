/*
 * Contract for a source that emits the list of media tabs.
 */
package com.lornenex.app.sdk.control.impl

import com.lornenex.app.sdk.control.entity.MediaControlInfo
import io.reactivex.rxjava3.core.Observable

interface MediaTabSource {
    fun loadTabs(fileType:Boolean):Observable<List<MediaControlInfo>>
}
