/*
 * Builds a badged icon: a LayerDrawable that stacks the icon resource and a new BadgeDrawable,
 * returned with a Badge that drives that same BadgeDrawable, so calls on the Badge change the
 * returned drawable.
 */
package com.lanvivex.badge

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

object BadgeFactory {

    /**
     * The icon [iconRes] with a [BadgeDrawable] laid over it.
     */
    fun create(context: Context, @DrawableRes iconRes: Int): BadgeIndicator {
        val badgeDrawable = BadgeDrawable()
        // The !! throws a NullPointerException when the resource cannot be loaded.
        val icon = ContextCompat.getDrawable(context, iconRes)!!
        // LayerDrawable draws its layers in array order, so the badge is painted over the icon.
        return BadgeIndicator(LayerDrawable(arrayOf(icon, badgeDrawable)), Badge(badgeDrawable))
    }
}

class BadgeIndicator(private val drawable: Drawable, private val badge: Badge) {

    fun drawable(): Drawable = drawable

    fun badge(): Badge = badge
}
