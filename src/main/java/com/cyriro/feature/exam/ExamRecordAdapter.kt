/*
 * Shows question records in a RecyclerView and reports taps with the row's current position and
 * record. The adapter keeps its own list, which setRecords replaces wholesale before refreshing
 * every row.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.ExamMetricsQuestionViewHolder
import com.cyriro.model.QuestionRecord

class ExamRecordAdapter(
    private val listener: (pos: Int, record: QuestionRecord) -> Unit
) : RecyclerView.Adapter<ExamMetricsQuestionViewHolder>() {

  private val records: MutableList<QuestionRecord> = ArrayList()

  override fun getItemCount(): Int {
    return records.size
  }

  override fun onBindViewHolder(holder: ExamMetricsQuestionViewHolder, position: Int) {
    holder.bind(records[position])
    holder.itemView.setOnClickListener { v ->
      if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
      val record = records[holder.adapterPosition]
      listener(holder.adapterPosition, record)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamMetricsQuestionViewHolder {
    return ExamMetricsQuestionViewHolder.create(parent)
  }

  /**
   * Passing null or an empty collection leaves an empty list.
   */
  fun setRecords(records: Collection<QuestionRecord>?) {
    this.records.clear()
    if (records != null) {
      this.records.addAll(records)
    }
    notifyDataSetChanged()
  }
}
