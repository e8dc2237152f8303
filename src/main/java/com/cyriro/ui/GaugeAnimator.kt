package com.cyriro.ui

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Grows a gauge bar from its current width to the given width, bringing it in as it grows.
 */
object GaugeAnimator {

    private const val DURATION = 600L

    fun animate(gauge: View, targetWidth: Int, startDelay: Int) {
        // A negative width such as MATCH_PARENT or WRAP_CONTENT starts the growth from 0.
        val animator = ValueAnimator.ofInt(gauge.layoutParams.width.coerceAtLeast(0), targetWidth)
        animator.duration = DURATION
        animator.startDelay = startDelay.toLong()
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener {
            val layoutParams = gauge.layoutParams
            layoutParams.width = it.animatedValue as Int
            // Assigning layoutParams again requests a layout with the new width.
            gauge.layoutParams = layoutParams
        }
        animator.start()
        // The fade shares the width animation's delay and duration, so both run together.
        gauge.animate().alpha(1f).setStartDelay(startDelay.toLong()).setDuration(DURATION)
    }
}
