/*
 * Lists the answer options for one question and locks in the first one tapped. The click handler
 * stores that answer, passes it to the caller and rebinds every row. Binding then compares each
 * row's text to the stored answer and, once some answer is stored, asks AnswerChecker whether that
 * row's text is correct.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.cyriro.adapter.AnswerViewHolder
import com.cyriro.data.Question
import com.cyriro.platform.AnswerChecker

class AnswerListAdapter(
    private val question: Question,
    private val answers: List<String>,
    private var selectedAnswer: String?,
    private val onAnswerSelected: (String) -> Unit,
) : RecyclerView.Adapter<AnswerViewHolder>() {

    override fun getItemCount(): Int = answers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        val holder = AnswerViewHolder.from(parent)
        holder.itemView.setOnClickListener {
            // Only the first selection counts; later taps are ignored.
            if (selectedAnswer == null) {
                val answerText = answers[holder.adapterPosition]
                selectedAnswer = answerText
                onAnswerSelected(answerText)
                // Every row is rebound because the correctness flag turns on for all rows once an
                // answer is stored.
                notifyItemRangeChanged(0, itemCount)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        val answerText = answers[position]
        val isSelected = selectedAnswer == answerText
        holder.bind(
            answerText,
            selectedAnswer != null && AnswerChecker.isCorrect(question, answerText),
            isSelected,
        )
    }
}
