/*
 * A ViewPager whose swipe paging stays off until setSwipeEnabled(true) is called; while it is off,
 * both touch handlers return false so touches reach other views without paging.
 */
package com.cyriro.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class BlockSwipeViewPager : ViewPager {
  /**
   * Starts false, so a new pager ignores swipes.
   */
  private var swipeEnabled = false

  constructor(context: Context) : super(context) {}

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    return if (this.swipeEnabled) super.onInterceptTouchEvent(event) else false
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    return if (this.swipeEnabled) super.onTouchEvent(event) else false
  }

  fun setSwipeEnabled(enabled: Boolean) {
    swipeEnabled = enabled
  }
}
