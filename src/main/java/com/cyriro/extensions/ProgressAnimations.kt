/*
 * Animates the bar's progress property from its current value, or from, to the target and returns
 * the started animator.
 */
package com.cyriro.extensions

import android.animation.ObjectAnimator
import android.widget.ProgressBar

fun ProgressBar.animateProgress(to: Int, from: Int = progress): ObjectAnimator {
    val animation = ObjectAnimator.ofInt(this, "progress", from, to)
    animation.start()
    return animation
}
