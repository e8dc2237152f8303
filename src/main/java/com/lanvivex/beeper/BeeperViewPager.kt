/*
 * ViewPager with two switches. When swipeDisabled is set, both touch handlers return false, so the
 * pager neither intercepts nor handles swipes. When wrapContentMode is set, the pager's height
 * follows its tallest child unless the parent fixes the height exactly. The XML constructor reads
 * both flags from styled attributes and keeps false when an attribute is absent.
 */
package com.lanvivex.beeper

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.cyriro.clepbiology.R

class BeeperViewPager : ViewPager {

    var swipeDisabled: Boolean = false
    var wrapContentMode: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // The TypedArray is recycled only after both flags are read, because it may not be used
        // once recycled.
        context.obtainStyledAttributes(attrs, R.styleable.BeeperViewPager).let {
            if (it.hasValue(R.styleable.BeeperViewPager_swipeDisabled)) {
                swipeDisabled = it.getBoolean(R.styleable.BeeperViewPager_swipeDisabled, false)
            }
            if (it.hasValue(R.styleable.BeeperViewPager_wrapContentMode)) {
                wrapContentMode = it.getBoolean(R.styleable.BeeperViewPager_wrapContentMode, false)
            }
            it.recycle()
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (swipeDisabled) {
            return false
        }
        return super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (swipeDisabled) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpecVar = heightMeasureSpec

        if (wrapContentMode) {
            // Only UNSPECIFIED and AT_MOST heights are replaced. An EXACTLY height passes through
            // to the final measure unchanged.
            when (View.MeasureSpec.getMode(heightMeasureSpecVar)) {
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.AT_MOST -> {
                    super.onMeasure(widthMeasureSpec,heightMeasureSpecVar)

                    val widthMeasureSpecLocal =
                        View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED)

                    var maxChildHeight = 0
                    val childCount = childCount - 1
                    for (i in 0..childCount) {
                        val child = getChildAt(i)
                        // Each child gets the pager's width spec and an unconstrained height, so
                        // measuredHeight is the height the child wants.
                        child.measure(widthMeasureSpec, widthMeasureSpecLocal)
                        val childHeight = child.measuredHeight
                        if (childHeight > maxChildHeight) {
                            maxChildHeight = childHeight
                        }
                    }

                    // Children of heights 120 and 300 give EXACTLY 300. With no children the range
                    // 0..-1 is empty and the height becomes EXACTLY 0.
                    heightMeasureSpecVar = View.MeasureSpec.makeMeasureSpec(maxChildHeight, View.MeasureSpec.EXACTLY)
                }
            }
            super.onMeasure(widthMeasureSpec,heightMeasureSpecVar)
        } else {
            super.onMeasure(widthMeasureSpec,heightMeasureSpecVar)
        }
    }
}
