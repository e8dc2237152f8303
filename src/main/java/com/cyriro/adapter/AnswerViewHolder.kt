package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R
import com.cyriro.platform.HtmlFormatter

/**
 * One answer choice: its text and an icon telling whether it is selected, correct or wrong.
 */
class AnswerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Views are looked up on first use and cached. NONE skips locking because binding happens on
     * the main thread.
     */
    val textView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textView) }
    val iconAnswer by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconAnswer) }

    /**
     * A choice that can still change: only the selected one is marked.
     */
    fun bind(text: String, selected: Boolean) {
        textView.text = HtmlFormatter.toStyledText(text)
        iconAnswer.setImageResource(if (selected) R.drawable.ic_answer_selected else R.drawable.ic_answer_unselected)
        itemView.isSelected = selected
    }

    /**
     * A revealed choice: a correct one is marked right, a selected one that is not correct is marked wrong.
     */
    fun bind(text: String, correct: Boolean, selected: Boolean) {
        textView.text = HtmlFormatter.toStyledText(text)
        // correct is checked first, so a selected correct answer shows as correct, not wrong. An
        // unselected wrong answer shows as unselected.
        iconAnswer.setImageResource(when {
            correct -> R.drawable.ic_answer_correct
            selected -> R.drawable.ic_answer_wrong
            else -> R.drawable.ic_answer_unselected
        })
        itemView.isSelected = selected
    }

    companion object {

        /**
         * Create a new instance of [AnswerViewHolder].
         */
        fun from(parent: ViewGroup): AnswerViewHolder {
            // attachToRoot is false because the RecyclerView adds the view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_answer, parent, false)
            return AnswerViewHolder(view)
        }
    }
}
