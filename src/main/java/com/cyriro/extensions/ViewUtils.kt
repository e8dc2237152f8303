package com.cyriro.extensions

import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Sets the text color from a color resource
 */
fun TextView.setTextColorRes(@ColorRes colorRes: Int) {
    // Resolves the resource id to a color int, because setTextColor reads a raw id as a color
    // value.
    setTextColor(ContextCompat.getColor(context, colorRes))
}
