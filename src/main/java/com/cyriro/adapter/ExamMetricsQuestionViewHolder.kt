/*
 * Shows one answered exam question in a list row. create inflates the row layout that bind
 * expects. bind renders the question text as styled markup and marks the row Correct or Incorrect,
 * with a status bar in a matching color.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R
import com.cyriro.model.QuestionRecord
import com.cyriro.platform.HtmlFormatter

class ExamMetricsQuestionViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    /**
     * Each view is looked up on first access and then cached for the life of the holder. The
     * unsynchronized lazy mode assumes these views are only touched from the UI thread.
     */
    val titleTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.titleTextView) }
    val examPercentTextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.examPercentTextView) }

    val scoreStatusView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.scoreStatusView) }

    fun bind(questionRecord: QuestionRecord) {
        titleTextView.text = HtmlFormatter.toStyledText(questionRecord.question.question)

        // The same isCorrectAnswer flag picks both the label and the bar color, so the two always
        // agree.
        examPercentTextView.text = if (questionRecord.answerRecord.isCorrectAnswer) "Correct" else "Incorrect"
        val colorRes = if (questionRecord.answerRecord.isCorrectAnswer) R.color.booger else R.color.lipstick
        scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, colorRes))
    }

    companion object {

        /**
         * Create a new instance of [ExamMetricsQuestionViewHolder].
         */
        fun create(parent: ViewGroup): ExamMetricsQuestionViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_exam_metrics_question, parent, false)
            return ExamMetricsQuestionViewHolder(view)
        }
    }
}
