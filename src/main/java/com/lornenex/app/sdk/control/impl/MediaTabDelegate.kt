/*
 * Supplies a fixed list of two media tabs, movie and then photo, as an Observable built through
 * the inherited createObservableOnSubscribe. The tab names come from string resources read through
 * mContext.
 */
package com.lornenex.app.sdk.control.impl

import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.control.entity.MediaControlInfo
import com.lordenor.lib.net.AbNetDelegate
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe

class MediaTabDelegate(builder: AbNetDelegate.Builder) : AbNetDelegate(builder),MediaTabSource{

    override fun loadTabs(fileType: Boolean): Observable<List<MediaControlInfo>> {
        return createObservableOnSubscribe(ObservableOnSubscribe<List<MediaControlInfo>> { emitter ->
            try {
                // Ids follow list order, 0 for the movie tab and 1 for the photo tab. A failed
                // resource lookup is passed to onError.
                val tabs = arrayListOf<MediaControlInfo>()
                val titleMovie = mContext.resources.getString(R.string.album_movie)
                tabs.add(MediaControlInfo(0,titleMovie))
                val titlePhoto = mContext.resources.getString(R.string.album_photo)
                tabs.add(MediaControlInfo(1,titlePhoto))
                emitter.onNext(tabs)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        })
    }
}
