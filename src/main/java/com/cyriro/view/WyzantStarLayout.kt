/*
 * Draws a five-star tutor rating in the smaller layout, using the star views and getStarVisibility
 * from BaseStarLayout. Each constructor inflates the layout after the base constructor runs. Every
 * call sets the visibility and image of all five stars from scratch, so repeated calls leave no
 * earlier state behind.
 */
package com.cyriro.view

import android.content.Context
import android.util.AttributeSet
import com.cyriro.clepbiology.R
import com.cyriro.model.Tutor

class WyzantStarLayout : BaseStarLayout {

    constructor(context: Context) : super(context) {
        inflateLayout(context, R.layout.wyzant_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context, R.layout.wyzant_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflateLayout(context, R.layout.wyzant_star_relative_layout)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflateLayout(context, R.layout.wyzant_star_relative_layout)
    }

    fun showRating(tutor: Tutor) {
        val rating = tutor.rating

        val imageViews = arrayOf(
            imageView0,
            imageView1,
            imageView2,
            imageView3,
            imageView4
        )

        // The array order matches the view numbers here, so imageView0 is asked with index 0 and
        // imageView4 with 4.
        for (i in imageViews.indices) {
            val currentImageView = imageViews[i]
            // Image view should only be shown if the rating goes that high
            currentImageView.visibility = getStarVisibility(i, rating)
            // Reset every star to the default image
            currentImageView.setImageResource(R.drawable.wyzant_star)
        }

        // Half star only when the rating ends in exactly .5
        if (rating % 1 == 0.5) {
            // The half star always lands on imageView0, whichever stars are visible. A rating of
            // 4.5 gives 4.5 % 1 = 0.5 and triggers it, while 4.0 does not.
            imageViews[0].setImageResource(R.drawable.wyzant_half_star)
        }
    }
}
