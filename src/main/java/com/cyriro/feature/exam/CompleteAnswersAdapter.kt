package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.AnswerViewHolder
import com.cyriro.data.Question
import com.cyriro.platform.AnswerChecker

/**
 * The answers of a question already answered: read only, the correct ones and the wrong selected ones marked.
 */
class CompleteAnswersAdapter(
    private val question: Question,
    private val answers: List<String>,
    private val selected: Set<String>
) : RecyclerView.Adapter<AnswerViewHolder>() {

    override fun getItemCount() = answers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        return AnswerViewHolder.from(parent)
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        val answer = answers[position]
        // Correctness comes from the question and selection from the user's set. An answer can be
        // correct, selected, both or neither.
        holder.bind(answer, AnswerChecker.isCorrect(question, answer), selected.contains(answer))
    }
}
