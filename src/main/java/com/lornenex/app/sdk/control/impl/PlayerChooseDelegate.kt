/*
 * Lists the video player options from a string-array resource, stores the user's choice and
 * applies the stored choice to the GSY PlayerFactory. The chosen index is kept under "pref.player"
 * in a DownloadDatabase named "player", and reads fall back to 0. loadItems fills the shared items
 * list and selectItem edits that same list, so loadItems must be subscribed first. getSelectedItem
 * reads only the preference and the resource.
 */
package com.lornenex.app.sdk.control.impl

import com.shuyu.gsyvideoplayer.player.IjkPlayerManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager
import com.lornenex.app.sdk.R
import com.lornenex.app.sdk.control.entity.PlayerChooseInfo
import com.lornenex.app.sdk.util.DownloadDatabase
import com.lordenor.lib.net.AbNetDelegate
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class PlayerChooseDelegate(builder: AbNetDelegate.Builder) : AbNetDelegate(builder),PlayerChooseSource{

    private val prefs by lazy { DownloadDatabase(mContext,"player") }

    /**
     * Shared by loadItems and selectItem, and both emit this same instance rather than a copy.
     */
    private val items=ArrayList<PlayerChooseInfo>()

    override fun getSelectedItem(): Observable<PlayerChooseInfo> {
        return  createObservableOnSubscribe(ObservableOnSubscribe<PlayerChooseInfo> { emitter ->
            try {
                IjkPlayerManager.setLogLevel(IjkMediaPlayer.IJK_LOG_ERROR)
                PlayerFactory.setPlayManager(null)
                val entities = mContext.resources.getStringArray(R.array.pref_entries_player)
                val playerType = prefs["pref.player", 0] as Int
                // Each stored type maps to a manager: 1 gives SystemPlayerManager, 3 gives
                // Exo2PlayerManager, and 0, 2 or any other value gives IjkPlayerManager.
                when (playerType) {
                    0 -> PlayerFactory.setPlayManager(IjkPlayerManager::class.java)
                    1 -> PlayerFactory.setPlayManager(SystemPlayerManager::class.java)
                    2 -> PlayerFactory.setPlayManager(IjkPlayerManager::class.java)
                    3 -> PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
                    else -> PlayerFactory.setPlayManager(IjkPlayerManager::class.java)
                }
                // For example, a stored 3 emits PlayerChooseInfo(3, entities[3], true). A stored
                // value outside the array throws here and reaches onError.
                emitter.onNext(PlayerChooseInfo(playerType,entities[playerType],true))
                emitter.onComplete()
            } catch (e: Exception) {
                // If the subscriber has already disposed, the exception is only printed and is not
                // passed to onError.
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        })
    }

    override fun loadItems(): Observable<List<PlayerChooseInfo>> {
        return  createObservableOnSubscribe(ObservableOnSubscribe<List<PlayerChooseInfo>> { emitter ->
            try {
                // Cleared first so that repeated loads do not append duplicates.
                items.clear()
                val playerType = prefs["pref.player", 0] as Int
                val entities = mContext.resources.getStringArray(R.array.pref_entries_player)
                // Only the entry whose index equals the stored type is marked, and if none
                // matches, no entry is selected.
                entities.forEachIndexed { index, s ->
                    items.add(PlayerChooseInfo(index,s,index==playerType))
                }
                emitter.onNext(items)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        })
    }

    override fun selectItem(index: Int):Observable<List<PlayerChooseInfo>>{
        return  createObservableOnSubscribe(ObservableOnSubscribe<List<PlayerChooseInfo>> { emitter ->
            try {
                // With an empty items list, count is -1, so the loop does not run, nothing is
                // saved and an empty list is emitted.
                val count=items.size-1
                for(i in 0..count){
                    val info=items[i]
                    if(i==index){
                        // Saves the new index only when it falls inside the list. An out-of-range
                        // index deselects every item and saves nothing.
                        prefs.put("pref.player",i)
                    }
                    info.isSelected=i==index
                }
                emitter.onNext(items)
                emitter.onComplete()
            } catch (e: Exception) {
                if (emitter.isDisposed) {
                    e.printStackTrace()
                } else {
                    emitter.onError(e)
                }
            }
        })
    }
}
