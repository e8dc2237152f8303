/*
 * Fade helpers that return the ViewPropertyAnimator for chaining. By default each first resets
 * alpha to its start value. fadeOut passes the view and its final visibility, GONE by default, to
 * VisibilityEndAction.
 */
package app.ext.anim

import android.view.View
import android.view.ViewPropertyAnimator

fun View.fadeIn(resetAlpha: Boolean = true): ViewPropertyAnimator {
    if (resetAlpha) {
        this.alpha = 0f
    }
    if (this.visibility != View.VISIBLE) {
        this.visibility = View.VISIBLE
    }
    return this.animate().alpha(1f)
}

fun View.fadeOut(resetAlpha: Boolean = true, visibilityWhenComplete: Int = View.GONE): ViewPropertyAnimator {
    if (resetAlpha) {
        this.alpha = 1f
    }
    return this.animate().alpha(0f)
        .withEndAction(VisibilityEndAction(this, visibilityWhenComplete))
}
