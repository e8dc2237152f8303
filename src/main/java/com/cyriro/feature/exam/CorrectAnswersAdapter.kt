/*
 * Lists answers that are all correct and none selected, with one holder per string and no click
 * handling here.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.AnswerViewHolder

/**
 * The correct answers of a question, shown with its explanation.
 */
class CorrectAnswersAdapter(private val answers: List<String>) : RecyclerView.Adapter<AnswerViewHolder>() {

    override fun getItemCount() = answers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        return AnswerViewHolder.from(parent)
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        // Passing true and false draws every row as correct and unselected.
        holder.bind(answers[position], true, false)
    }
}
