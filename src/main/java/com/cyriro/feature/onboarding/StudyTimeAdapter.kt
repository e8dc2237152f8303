/*
 * Lists TimeOfDay choices as single-select answer rows and holds the current pick in selected,
 * which the fragment reads when the user confirms. A row tap records the item, calls the listener,
 * then rebinds every row so that only the row whose key matches selected is shown as selected.
 */
package com.cyriro.feature.onboarding

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.AnswerViewHolder

class StudyTimeAdapter(private val mListener: (TimeOfDay) -> Unit) : RecyclerView.Adapter<AnswerViewHolder>() {
    private val items = ArrayList<TimeOfDay>()
    var selected: TimeOfDay? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        val viewHolder = AnswerViewHolder.from(parent)
        viewHolder.itemView.setOnClickListener {
            val position = com.commit451.adapterlayout.AdapterLayout.getAdapterPosition(viewHolder)
            val timeOfDay = items[position]
            selected = timeOfDay
            mListener(timeOfDay)
            // Rebinding all rows clears the mark on the previously chosen row.
            notifyDataSetChanged()
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        val timeOfDay = items[position]
        // Matching is by key, not identity; while nothing is picked no row matches.
        val isSelected = timeOfDay.key == selected?.key
        holder.bind(timeOfDay.displayName, isSelected, isSelected)
    }

    fun replaceItems(timeOfDays: Collection<TimeOfDay>) {
        items.clear()
        items.addAll(timeOfDays)
        notifyDataSetChanged()
    }
}
