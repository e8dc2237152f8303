/*
 * Fills one row of an exam list with the exam's date and its score percent, colored by score. bind
 * formats the date and uses ExamFormatter to tally the question records for the given knowledge
 * area. It then turns the correct share of answered questions into a rounded percent.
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
import com.cyriro.model.QuestionRecord
import com.cyriro.platform.DateUtils
import com.cyriro.platform.ExamFormatter
import com.cyriro.platform.ScoreFormatter

class ExamItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val textDate by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textDate) }
    val textPercent by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textPercent) }

    fun bind(exam: Exam, knowledgeArea: String, questionRecords: List<QuestionRecord>) {
        val examDate = exam.examDate
        // An exam without a date shows N/A instead of failing.
        if (examDate == null) {
            textDate.text = "N/A"
        } else {
            textDate.text = DateUtils.dateFormat.format(examDate)
        }

        val tally = ExamFormatter.tallyRecords(exam, questionRecords, knowledgeArea)
        // Only answered questions count: with 7 correct and 3 incorrect, the total passed is 10
        // and the correct count is 7.
        val ratio = ScoreFormatter.computeRatio(tally.correct + tally.incorrect, tally.correct)
        // Math.round after scaling by 100, e.g. a ratio of 0.666 shows as 67%.
        textPercent.text = "${Math.round(100 * ratio)}%"
        // The color resource is chosen from the same ratio.
        val color = ContextCompat.getColor(itemView.context, ScoreFormatter.getScoreColorRes(ratio))
        textPercent.setTextColor(color)
    }

    companion object {

        /**
         * Create a new instance of [ExamItemViewHolder].
         */
        fun create(parent: ViewGroup): ExamItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_exam, parent, false)
            return ExamItemViewHolder(view)
        }
    }
}
