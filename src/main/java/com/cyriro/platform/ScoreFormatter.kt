/*
 * Turns score ratios into percent strings, divides with a guard against zero, and picks a colour
 * resource by score band.
 */
package com.cyriro.platform

import androidx.annotation.ColorRes
import com.cyriro.clepbiology.R

object ScoreFormatter {
    fun formatPercent(score: Float): String {
        return if (score >= 0) {
            // The value is truncated, not rounded, so 0.876 gives "87%"; any negative score gives
            // "--".
            String.format("%d%%", (score * 100).toInt())
        } else {
            "--"
        }
    }

    fun computeRatio(total: Int, numerator: Int): Float {
        return if (total > 0) {
            numerator / total.toFloat()
        } else 0f
    }

    @ColorRes
    fun getScoreColorRes(score: Float): Int {
        return when {
            // The bands share endpoints and the first match wins, so 0.75 is superb and 0.5 is
            // good; anything below 0.25 or above 1.0 gets needs_work.
            score in 0.75..1.0 -> R.color.results_superb
            score in 0.5..0.75 -> R.color.results_good
            score in 0.25..0.5 -> R.color.results_decent
            else -> R.color.results_needs_work
        }
    }
}
