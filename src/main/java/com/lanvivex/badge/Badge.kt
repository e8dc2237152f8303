package com.lanvivex.badge

/**
 * The dot drawn over an icon by [BadgeDrawable]: shown or hidden, in a colour.
 */
class Badge(private val drawable: BadgeDrawable) {

    /**
     * Changes the same BadgeDrawable that BadgeFactory layers over the icon.
     */
    fun show(shown: Boolean) {
        drawable.setShown(shown)
    }

    fun setColor(color: Int) {
        drawable.setColor(color)
    }
}
