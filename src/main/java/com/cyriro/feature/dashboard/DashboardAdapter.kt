/*
 * Shows a fixed list of two or three dashboard rows by position: the exam average at 0, the
 * question of the day history at 1, and an unlock row at 2 only while the user lacks full access.
 * Each row's click goes to the matching Listener call, which is set once when its holder is
 * created. Only the exam average row binds data. setExamAverage stores the value and refreshes row
 * 0, while setHasFullAccess redraws all rows when the flag flips.
 */
package com.cyriro.feature.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R

/**
 * The dashboard's list: the exam average (opens the exam history), the question of the day history and, for a user
 * without full access, the ways to unlock more questions.
 */
class DashboardAdapter(
    private var hasFullAccess: Boolean,
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_EXAM_AVERAGE = 0
        private const val TYPE_QOTD_HISTORY = 1
        private const val TYPE_UNLOCK_MORE = 2
    }

    interface Listener {
        fun onUnlockMoreClick()
        fun onExamHistoryClick()
        fun onQotdHistoryClick()
    }

    private var examAverage: Int? = null

    fun setExamAverage(average: Int) {
        examAverage = average
        notifyItemChanged(0)
    }

    fun setHasFullAccess(hasFullAccess: Boolean) {
        // Skipping an unchanged flag avoids a full redraw, while a change adds or drops the unlock
        // row.
        if (this.hasFullAccess != hasFullAccess) {
            this.hasFullAccess = hasFullAccess
            notifyDataSetChanged()
        }
    }

    /**
     * The row count follows hasFullAccess: it is 2 with full access, so position 2 and
     * TYPE_UNLOCK_MORE are never asked for, and 3 without.
     */
    override fun getItemCount(): Int = if (hasFullAccess) 2 else 3

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_EXAM_AVERAGE
            1 -> TYPE_QOTD_HISTORY
            else -> TYPE_UNLOCK_MORE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_EXAM_AVERAGE -> ExamAverageViewHolder(inflater.inflate(R.layout.item_dashboard_exam_average, parent, false)).apply {
                itemView.setOnClickListener { listener.onExamHistoryClick() }
            }
            TYPE_QOTD_HISTORY -> RowViewHolder(inflater.inflate(R.layout.item_dashboard_qotd_history, parent, false)).apply {
                itemView.setOnClickListener { listener.onQotdHistoryClick() }
            }
            else -> RowViewHolder(inflater.inflate(R.layout.item_dashboard_unlock_more, parent, false)).apply {
                itemView.setOnClickListener { listener.onUnlockMoreClick() }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ExamAverageViewHolder) {
            // Until setExamAverage is called, the row shows "--"; an average of 72 shows "72%".
            holder.textAverageScoreNumber.text = examAverage?.let { "$it%" } ?: "--"
        }
    }

    class ExamAverageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textAverageScoreNumber by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textAverageScoreNumber) }
    }

    class RowViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
