package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R

/**
 * A card of the dashboard's stack: icon, title, message, its action and a dismiss button.
 */
class ExamItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val icon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
    val viewInput by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCardTitle) }
    val textAuthor by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCardText) }
    val primaryView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.buttonCardAction) }
    val secondaryView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.buttonCloseCard) }

    companion object {

        /**
         * Create a new instance of [ExamItemViewHolder].
         */
        fun create(parent: ViewGroup): ExamItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_card, parent, false)
            return ExamItemViewHolder(view)
        }
    }
}
