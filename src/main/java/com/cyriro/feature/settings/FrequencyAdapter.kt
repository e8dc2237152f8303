/*
 * Shows one row for each value from ReminderFrequencies.getFrequencyValues(), marks the row equal
 * to the selected frequency, and passes a tapped row's value to listener. Both binding and click
 * handling index that list by position at the moment they run, so its order and size must stay
 * fixed while the list is shown.
 */
package com.cyriro.feature.settings

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.ReminderFrequencyViewHolder
import com.cyriro.cache.ReminderFrequencies

/**
 * Adapter that shows all possible reminder frequencies
 */
class FrequencyAdapter(selectedFrequency: Int, listener: (Int) -> Unit) :
  RecyclerView.Adapter<ReminderFrequencyViewHolder>() {

    /**
     * The frequency that is selected
     */
    private val frequency = selectedFrequency

    /**
     * Called with the frequency that was tapped
     */
    val listener = listener

    override fun getItemCount(): Int {
        return ReminderFrequencies.getFrequencyValues().size
    }

    override fun onBindViewHolder(holder: ReminderFrequencyViewHolder, position: Int) {
        val reminderFrequency = ReminderFrequencies.getFrequencyValues()[position]
        // Only the row whose value equals the selected frequency is marked; if none equals it, no
        // row is marked.
        holder.bind(reminderFrequency, reminderFrequency == frequency)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderFrequencyViewHolder {
        val holder = ReminderFrequencyViewHolder.create(parent)
        holder.itemView.setOnClickListener {
            // The listener is attached once per holder and reads adapterPosition at tap time, so a
            // recycled holder reports the row it currently shows.
            val reminderFrequency = ReminderFrequencies.getFrequencyValues()[holder.adapterPosition]
            listener(reminderFrequency)
        }
        return holder
    }
}
