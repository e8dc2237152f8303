/*
 * Shows exams from an internal list that setItems fills and sorts with CreationDateComparator.
 * Each row is bound with its exam plus the knowledge area and question records given at
 * construction, and taps report the exam to the listener.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.ExamItemViewHolder
import com.cyriro.cache.Exam
import com.cyriro.model.QuestionRecord
import com.cyriro.sort.CreationDateComparator
import java.util.ArrayList
import java.util.Collections

class QuestionRecordAdapter(private val questionRecords: List<QuestionRecord>, private val knowledgeArea: String, private val listener: (Exam) -> Unit) : RecyclerView.Adapter<ExamItemViewHolder>() {
    private val items: MutableList<Exam> = ArrayList<Exam>()

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ExamItemViewHolder, position: Int) {
        holder.bind(items[position], knowledgeArea, questionRecords)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamItemViewHolder {
        val holder = ExamItemViewHolder.create(parent)
        holder.itemView.setOnClickListener {
            // Ignores taps on a row that has no adapter position, such as one being removed.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val exam = items[holder.adapterPosition]
            listener.invoke(exam)
        }
        return holder
    }

    fun setItems(collection: Collection<Exam>?) {
        items.clear()
        // A null collection leaves the list empty before the full refresh.
        collection?.let {
            items.addAll(it)
        }
        Collections.sort(items, CreationDateComparator())
        notifyDataSetChanged()
    }
}
