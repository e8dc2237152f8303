/*
 * Lists past exams, treating a null list as empty, and calls the listener with the exam at the
 * tapped row's current position.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.PastExamViewHolder
import com.cyriro.cache.Exam

class PastExamAdapter(private val items: List<Exam>?, private val listener: (Exam) -> Unit) : RecyclerView.Adapter<PastExamViewHolder>() {
    override fun getItemCount() = items?.size ?: 0

    override fun onBindViewHolder(holder: PastExamViewHolder, position: Int) {
        holder.bind(items!![position])
        // The click listener is set again on every bind and reads the position at click time.
        holder.itemView.setOnClickListener {
            listener.invoke(items!![holder.adapterPosition])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PastExamViewHolder {
        return PastExamViewHolder.create(parent)
    }
}
