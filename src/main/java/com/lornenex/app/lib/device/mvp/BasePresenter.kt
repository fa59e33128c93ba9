/*
 * Presenter base that passes null as the second BaseMvpPresenter constructor argument.
 */
package com.lornenex.app.lib.device.mvp

import android.content.Context

import com.lordenor.lib.mvp.BaseMvpPresenter
import com.lordenor.lib.mvp.MvpView

open class BasePresenter<V : MvpView>(context : Context) : BaseMvpPresenter<V>(context,null) {
}
