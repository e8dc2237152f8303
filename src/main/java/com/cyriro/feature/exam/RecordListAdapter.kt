/*
 * Lists exam records, flagging the row at selectedPosition and giving every row the same revealed
 * value. Both are fixed at construction, so a tap only reports the row's position to onItemClick.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.cyriro.adapter.QuestionViewHolder
import com.cyriro.model.ExamQuestionListItem

class RecordListAdapter(
    private val records: List<ExamQuestionListItem>,
    private val revealed: Boolean,
    private val selectedPosition: Int,
    private val onItemClick: (Int) -> Unit,
) : RecyclerView.Adapter<QuestionViewHolder>() {

    override fun getItemCount(): Int = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        val holder = QuestionViewHolder.create(parent)
        holder.itemView.setOnClickListener {
            // The position is read at tap time because the holder may since have been rebound to
            // another row.
            onItemClick(holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        holder.bind(
            records[position],
            revealed,
            position == selectedPosition,
        )
    }
}
