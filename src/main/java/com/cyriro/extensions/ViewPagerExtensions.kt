/*
 * Adapts the three-method page change listener to one lambda that receives the selected page
 * index; scroll state and offset callbacks do nothing.
 */
package com.cyriro.extensions

import androidx.viewpager.widget.ViewPager

fun ViewPager.addOnPageSelectedListener(onPageSelectedListener: (position: Int) -> Unit) {
    addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) = onPageSelectedListener.invoke(position)
    })
}
