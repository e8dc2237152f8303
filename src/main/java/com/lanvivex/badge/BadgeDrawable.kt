/*
 * Draws a filled, anti-aliased circle near the top-right of its bounds, red by default. setShown
 * and setColor change state and call invalidateSelf so the host redraws.
 */
package com.lanvivex.badge

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.min

class BadgeDrawable : Drawable() {

    private val paint: Paint = Paint()
    private var visible: Boolean = true

    init {
        paint.color = Color.RED
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
    }

    fun setShown(shown: Boolean) {
        visible = shown
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (!visible) {
            return
        }
        val bounds = bounds

        val width = bounds.right - bounds.left
        val height = bounds.bottom - bounds.top

        // For 40x40 bounds the radius is 40/4+2.5 = 12.5 and the centre is (40-12.5+6.2, 12.5-9.5)
        // = (33.7, 3.0). The circle then reaches past the top edge, to -9.5, and past the right
        // edge, to 46.2.
        val radius = min(width, height) / 4f + 2.5f
        val centerX = width - radius + 6.2f
        val centerY = radius - 9.5f

        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(cf: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }
}
