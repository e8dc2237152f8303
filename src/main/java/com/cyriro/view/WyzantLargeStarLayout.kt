/*
 * Draws a five-star tutor rating in the larger layout, hiding the stars the rating doesn't reach
 * and turning one of them into a half star. The star views and getStarVisibility come from
 * BaseStarLayout. Each constructor inflates the same layout after the base constructor runs.
 */
package com.cyriro.view

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.cyriro.clepbiology.R
import com.cyriro.model.Tutor

class WyzantLargeStarLayout : BaseStarLayout {

    constructor(context: Context) : super(context) {
        inflateLayout(context, R.layout.wyzant_large_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context, R.layout.wyzant_large_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflateLayout(context, R.layout.wyzant_large_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflateLayout(context, R.layout.wyzant_large_star_relative_layout)
    }

    fun showRating(tutor: Tutor) {
        val rating = tutor.rating
        // Ends up as the visible star reached last in the loop, which is the visible one with the
        // highest index in the reversed array below.
        var lastImageView: ImageView? = null

        val resources = context.resources
        // Backwards order
        val imageViews = arrayOf(
            imageView4,
            imageView3,
            imageView2,
            imageView1,
            imageView0
        )

        // The index passed to getStarVisibility is the position in this reversed array, so
        // imageView4 is asked with 0 and imageView0 with 4.
        for (i in imageViews.indices) {
            val currentImageView = imageViews[i]
            // Image view should only be shown if the rating goes that high
            val visibility = getStarVisibility(i, rating)
            currentImageView.visibility = visibility
            if (visibility == View.VISIBLE) {
                lastImageView = currentImageView
            }
            // Reset every star to the default image
            currentImageView.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.wyzant_star))
        }

        if (lastImageView == null) {
            // No image view was shown, so no rating
            return
        }

        // Half star only when the rating ends in exactly .5
        if (rating % 1 == 0.5) {
            // 3.5 % 1 is 0.5, so a rating of 3.5 puts the half star on lastImageView, while 3.0 or
            // 3.7 leave every star full. Every call decodes a fresh bitmap for each of the five
            // stars in the loop, which clears any half star from an earlier call.
            lastImageView.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.wyzant_half_star))
        }
    }
}
