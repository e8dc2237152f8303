/*
 * Binds one row of an exam question list: bind shows the styled question, toggles a flag icon and
 * a current-question marker, and colors a score status area from the item's correct value and the
 * show flag; create inflates the row layout for a RecyclerView.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R
import com.cyriro.model.ExamQuestionListItem
import com.cyriro.platform.HtmlFormatter

class QuestionViewHolder(
    v: View,
) : RecyclerView.ViewHolder(v) {
    /**
     * Views are found once, on first use, and stay cached for the life of the holder.
     */
    val textTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val scoreStatusView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<FrameLayout>(R.id.scoreStatusView) }
    val iconFlaggedQuestion by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconFlaggedQuestion) }
    val currentQuestionIndicator by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.currentQuestionIndicator) }

    fun bind(
        record: ExamQuestionListItem,
        show: Boolean,
        highlight: Boolean,
    ) {
        val question = record.question

        textTitle.text = HtmlFormatter.toStyledText(question.question)
        // The highlight marker replaces the flag icon: with flagged true and highlight true, only
        // the indicator is visible.
        iconFlaggedQuestion.isVisible = record.flagged && !highlight
        currentQuestionIndicator.isVisible = highlight

        val correct = record.correct

        // A null correct leaves the status area with no background at all; clearing it explicitly
        // matters because a recycled row may still carry an earlier color.
        if (correct == null) {
            scoreStatusView.background = null
            return
        }

        // When show is set, the status area reveals the result (booger when correct, lipstick when
        // not); otherwise any scored question gets a neutral slate, so the result stays hidden.
        if (show) {
            scoreStatusView.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (correct) R.color.booger else R.color.lipstick,
                ),
            )
            return
        }

        scoreStatusView.setBackgroundColor(
            ContextCompat.getColor(
                itemView.context,
                R.color.slate,
            ),
        )
    }

    companion object {
        fun create(parent: ViewGroup): QuestionViewHolder =
            QuestionViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_question, parent, false),
            )
    }
}
