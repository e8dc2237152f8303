/*
 * Shows answer strings with one selected answer; a tap stores the tapped answer as selected,
 * passes it to the listener and rebinds every row so the highlight follows the selection.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.AnswerViewHolder

class AnswerAdapter(private val answers: List<String>, private var selected: String?, private val listener: (String) -> Unit) : RecyclerView.Adapter<AnswerViewHolder>() {
    override fun getItemCount() = answers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        val holder = AnswerViewHolder.from(parent)
        holder.itemView.setOnClickListener {
            val answer = answers[holder.adapterPosition]
            selected = answer
            listener.invoke(answer)
            notifyItemRangeChanged(0, itemCount)
        }
        return holder
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        // Selection matches by string value, so equal answer texts are highlighted together.
        holder.bind(answers[holder.adapterPosition], selected == answers[holder.adapterPosition])
    }

}
