/*
 * Lists tutors below one fixed header row. setTutors replaces the contents and redraws everything,
 * and a tap on a tutor row passes that tutor to the listener. Position 0 is always the header, and
 * position p maps to tutors[p - 1].
 */
package com.cyriro.feature.wyzant

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.TutorItemHolder
import com.cyriro.adapter.TutorListHeaderHolder
import com.cyriro.model.Tutor

class TutorListAdapter(private val listener: (Tutor) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_TUTOR = 1
    }

    /**
     * setTutors copies entries into this list, so later changes to the caller's collection are not
     * seen.
     */
    private val tutors: ArrayList<Tutor> = ArrayList()

    override fun getItemCount(): Int {
        // The +1 is for the header, so an empty list still shows one row.
        return tutors.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // The header row has no data to bind.
            VIEW_TYPE_HEADER -> {
            }
            VIEW_TYPE_TUTOR -> {
                val tutorItemHolder = holder as TutorItemHolder
                val tutor = getTutor(position)
                tutorItemHolder.bind(tutor)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                return TutorListHeaderHolder.create(parent)
            }
            VIEW_TYPE_TUTOR -> {
                val holder = TutorItemHolder.create(parent)
                // The listener is attached once per holder and reads adapterPosition when clicked,
                // so it stays correct after the holder is recycled. NO_POSITION means the row is
                // no longer bound, and the tap is then ignored.
                holder.itemView.setOnClickListener {
                    val position = holder.adapterPosition
                    if (position != RecyclerView.NO_POSITION) listener(getTutor(position))
                }
                return holder
            }
            else -> throw IllegalStateException("I don't know this view type")
        }
    }

    /**
     * A null collection clears the list and leaves only the header.
     */
    fun setTutors(tutors: Collection<Tutor>?) {
        this.tutors.clear()
        if (tutors != null) {
            this.tutors.addAll(tutors)
        }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_TUTOR
        }
    }

    private fun getTutor(position: Int): Tutor {
        // The offset skips the header. Position 1 returns tutors[0].
        return tutors[position - 1]
    }

}
