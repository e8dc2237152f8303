/*
 * Shows one past exam in a list row. bind writes the exam's formatted date as the title and its
 * formatted percent, colored by ScoreFormatter from the score that ExamFormatter computes.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.cache.Exam
import com.cyriro.clepbiology.R
import com.cyriro.platform.ExamFormatter
import com.cyriro.platform.ScoreFormatter

/**
 * The constructor is private, so holders can only come from create, which inflates the matching
 * layout.
 */
class PastExamViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {

    val titleTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val examPercentTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textPercent) }

    fun bind(exam: Exam) {
        titleTextView.text = ExamFormatter.formatExamDate(exam)

        // Set visible on every bind, so a recycled row shows the percent whatever its earlier
        // visibility was.
        examPercentTextView.visibility = View.VISIBLE
        examPercentTextView.setTextColor(ContextCompat.getColor(itemView.context,
                ScoreFormatter.getScoreColorRes(ExamFormatter.getExamScore(exam))))
        examPercentTextView.text = ExamFormatter.formatPercent(exam)
    }

    companion object {

        /**
         * Create a new instance of [PastExamViewHolder].
         */
        fun create(parent: ViewGroup): PastExamViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_past_exam, parent, false)
            return PastExamViewHolder(view)
        }
    }
}
