/*
 * Base view for a row of star images. A subclass calls inflateLayout with a layout whose five
 * image views have the ids imageView0 to imageView4, and it can use getStarVisibility to show or
 * hide each one. The star fields are lateinit, so reading one before inflateLayout has run throws.
 */
package com.cyriro.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.LayoutRes
import com.cyriro.clepbiology.R

/**
 * A row of five rating stars, inflated from the layout a subclass gives.
 */
abstract class BaseStarLayout : RelativeLayout {

    /**
     * Stars from first to last, assigned only by inflateLayout.
     */
    lateinit var imageView0: ImageView
    lateinit var imageView1: ImageView
    lateinit var imageView2: ImageView
    lateinit var imageView3: ImageView
    lateinit var imageView4: ImageView

    /**
     * These constructors mirror RelativeLayout's and inflate nothing themselves.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Attaches the inflated views to this layout. Each id must exist in it, because a null result
     * cannot be stored in the non-null fields.
     */
    protected fun inflateLayout(context: Context, @LayoutRes layout: Int) {
        LayoutInflater.from(context).inflate(layout, this, true)
        imageView0 = findViewById(R.id.imageView0)
        imageView1 = findViewById(R.id.imageView1)
        imageView2 = findViewById(R.id.imageView2)
        imageView3 = findViewById(R.id.imageView3)
        imageView4 = findViewById(R.id.imageView4)
    }

    /**
     * The star at [index] (0 to 4) shows when the rating reaches past it; a rating of 3.5 shows four stars.
     */
    protected fun getStarVisibility(index: Int, rating: Double): Int =
            if (rating > index) View.VISIBLE else View.GONE
}
