/*
 * Scales and raises two neighbouring cards while a ViewPager scrolls: the card being left shrinks
 * toward 0.9 and drops to base elevation, and the card being entered grows toward full size and up
 * to 8 times base elevation. It registers itself with the pager when constructed, so creating it
 * attaches it. The previous offset is kept to tell which way the user is scrolling.
 */
package com.cyriro.platform

import androidx.viewpager.widget.ViewPager

class CardScaleListener(
    private val viewPager: ViewPager,
    private val adapter: CardAdapter
) : ViewPager.OnPageChangeListener {

    /**
     * Offset from the previous onPageScrolled call, compared with the new one to detect backward
     * scrolling; it is only updated when both positions are in range.
     */
    private var lastOffset = 0f

    init {
        viewPager.addOnPageChangeListener(this)
    }

    override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
        val baseElevation = adapter.baseElevation
        val realPosition: Int
        val nextPosition: Int
        val realOffset: Float

        // Scrolling backward
        if (lastOffset > offset) {
            // When scrolling backward the pager reports the page to the left as position, so the
            // card being left is position + 1 and the offset is flipped; an offset of 0.3 becomes
            // realOffset 0.7.
            realPosition = (position + 1)
            nextPosition = position
            realOffset = 1 - offset
        } else {
            nextPosition = (position + 1)
            realPosition = position
            realOffset = offset
        }

        // Only touch cards for positions that exist in the pager
        if (nextPosition <= viewPager.adapter!!.count - 1 && realPosition <= viewPager.adapter!!.count - 1) {
            val currentCard = adapter.getCardView(realPosition)

            currentCard?.apply {
                // With realOffset 0.25 this card gets scale 0.975 and elevation base * (1 + 7 *
                // 0.75) = 6.25 * base, while the next card gets 0.925 and 2.75 * base.
                val realScale = (0.9f + (1 - realOffset) * 0.1).toFloat()
                scaleX = realScale
                scaleY = realScale

                cardElevation = ((baseElevation
                        + baseElevation * 7 * (1 - realOffset)))
            }

            val nextCard = adapter.getCardView(nextPosition)

            nextCard?.apply {
                val realScale = (0.9f + realOffset * 0.1).toFloat()
                scaleX = realScale
                scaleY = realScale

                cardElevation = (baseElevation
                        + baseElevation * 7 * (realOffset))
            }

            lastOffset = offset
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {}

    companion object
}
