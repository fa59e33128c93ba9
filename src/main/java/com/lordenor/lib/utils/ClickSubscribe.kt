/*
 * Turns a view's clicks into an RxJava stream. The listener set at construction sends each click
 * to the most recent subscriber's emitter, and drops clicks made before any subscription.
 */
package com.lordenor.lib.utils

import android.view.View
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

class ClickSubscribe(view: View) : ObservableOnSubscribe<View> {
    private var mSubscriber: ObservableEmitter<View>? = null
    override fun subscribe(emitter: ObservableEmitter<View>) {
        mSubscriber = emitter
    }

    init {
        view.setOnClickListener { v ->
            mSubscriber?.onNext(v)
        }
    }
}
