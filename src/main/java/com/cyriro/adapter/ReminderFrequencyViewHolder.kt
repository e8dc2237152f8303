/*
 * Renders one choice in a reminder-frequency list: bind turns a frequency value into its label
 * through ReminderFrequencies and shows a check mark when the row is the selected one.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R
import com.cyriro.cache.ReminderFrequencies

class ReminderFrequencyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textView) }
    val iconCheck by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconCheck) }

    /**
     * The frequency goes unchanged to getFrequencyLabel with the row's context; bind must run on
     * every reuse so the check mark matches the current selection.
     */
    fun bind(frequency: Int, selected: Boolean) {
        textView.text = ReminderFrequencies.getFrequencyLabel(itemView.context, frequency)
        // Unselected rows keep the check icon's space so the text stays aligned
        iconCheck.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        /**
         * attachToRoot is false because RecyclerView adds the row to the list itself; the parent
         * is still passed so the layout's params apply.
         */
        fun create(parent: ViewGroup): ReminderFrequencyViewHolder = ReminderFrequencyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_reminder_frequency, parent, false)
        )
    }
}
