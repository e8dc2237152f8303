// Stand-in for Commit451's Easel (JitPack only, not served): tints a view's background with a colour.
package com.commit451.easel

import android.view.View
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

object Easel {

    @JvmStatic
    fun tint(view: View, @ColorInt color: Int) {
        val background = view.background ?: return
        val wrapped = DrawableCompat.wrap(background).mutate()
        DrawableCompat.setTint(wrapped, color)
        view.background = wrapped
    }
}
