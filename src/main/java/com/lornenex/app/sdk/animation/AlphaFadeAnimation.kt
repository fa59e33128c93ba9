package com.lornenex.app.sdk.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

/**
 * Fades a row in.
 */
class AlphaFadeAnimation : AnimatorProvider {
    override fun createAnimators(view: View): Array<Animator> =
        arrayOf(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f))
}
