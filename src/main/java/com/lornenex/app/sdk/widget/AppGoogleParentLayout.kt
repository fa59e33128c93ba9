/*
 * Frame that never intercepts touches itself. For every event except ACTION_UP, it tells the
 * attached NestedScrollView to keep its parents from intercepting, and ACTION_UP releases that
 * hold. It also consumes any touch no child takes.
 */
package com.lornenex.app.sdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView

//谷歌规范外层使用一个父布局，在父布局中对事件的主动拦截。
class AppGoogleParentLayout: FrameLayout {

    /**
     * Set by the caller; while null, touches leave interception unchanged.
     */
    var mScrollerView: NestedScrollView? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP) {
            if (mScrollerView != null) {
                mScrollerView!!.requestDisallowInterceptTouchEvent(false)
            }
        } else {
            if (mScrollerView != null) {
                mScrollerView!!.requestDisallowInterceptTouchEvent(true)
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }
}
