/*
 * Shows one question-of-the-day entry in a RecyclerView row: create inflates the row, and bind
 * fills in the styled question text, the formatted date and a color strip that shows whether the
 * recorded answer was correct.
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
import com.cyriro.platform.DateUtils
import com.cyriro.platform.HtmlFormatter

/**
 * The constructor is private, so rows can only be built through create, which supplies the
 * expected layout.
 */
class QuestionOfTheDayViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each view is looked up once, on first access, and then cached; NONE skips locking because
     * RecyclerView binds on the main thread.
     */
    val textQuestion by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textQuestion) }
    val textDate by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textDate) }
    val viewColor by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.color) }

    fun bind(questionRecord: QuestionRecord) {
        textQuestion.text = HtmlFormatter.toStyledText(questionRecord.question.question)
        textDate.text = questionRecord.formatDate()
        // R.color.booger marks a correct answer, and R.color.lipstick marks any other answer.
        viewColor.setBackgroundColor(
            ContextCompat.getColor(
                itemView.context,
                if (questionRecord.answerRecord.isCorrectAnswer) R.color.booger else R.color.lipstick,
            ),
        )
    }

    /**
     * Walks the nullable chain of record, metric and qotdDate; a missing link at any step yields
     * an empty string, so a recycled row's old date is cleared rather than kept.
     */
    private fun QuestionRecord?.formatDate() =
        this
            ?.metric
            ?.qotdDate
            ?.let(DateUtils.dateFormat::format)
            .orEmpty()

    companion object {
        fun create(parent: ViewGroup): QuestionOfTheDayViewHolder =
            QuestionOfTheDayViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_question_of_the_day, parent, false),
            )
    }
}
