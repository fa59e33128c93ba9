package com.lornenex.app.sdk.animation

import android.animation.Animator
import android.view.View

/**
 * Makes the animators a list row plays when it appears.
 */
interface AnimatorProvider {
    fun createAnimators(view: View): Array<Animator>
}
