/*
 * Lists question records in a RecyclerView and passes each tap to the listener as the tapped
 * position and record. setRecords replaces the whole backing list and redraws every row.
 */
package com.cyriro.feature.qotd

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.cyriro.adapter.QuestionOfTheDayViewHolder
import com.cyriro.model.QuestionRecord

class QuestionOfTheDayAdapter(private val listener: (Int, QuestionRecord) -> Unit) :
        RecyclerView.Adapter<QuestionOfTheDayViewHolder>() {

    private val records: MutableList<QuestionRecord> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionOfTheDayViewHolder {
        return QuestionOfTheDayViewHolder.create(parent)
    }

    override fun getItemCount(): Int {
        return records.size
    }

    override fun onBindViewHolder(holder: QuestionOfTheDayViewHolder, position: Int) {
        holder.bind(records[position])

        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not when the row is bound, so a moved
            // row reports its current record and a row with no position yet is ignored.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val record = records[holder.adapterPosition]
            listener(holder.adapterPosition, record)
        }
    }

    fun setRecords(records: List<QuestionRecord>) {
        this.records.clear()
        this.records.addAll(records)
        notifyDataSetChanged()
    }
}
