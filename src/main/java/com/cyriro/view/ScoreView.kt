package com.cyriro.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.cyriro.clepbiology.R

/**
 * The bubble that shows an exam's score above its point on the graph.
 */
class ScoreView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val scoreTextView: TextView

    init {
        // attachToRoot is true, so view_score's views become children of this FrameLayout and
        // findViewById below finds textScore.
        LayoutInflater.from(context).inflate(R.layout.view_score, this, true)
        scoreTextView = findViewById(R.id.textScore)
    }
}
