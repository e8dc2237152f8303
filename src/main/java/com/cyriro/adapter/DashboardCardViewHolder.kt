/*
 * Holds the views of one dashboard card for a RecyclerView adapter. It looks up the icon, title,
 * text, action and close views but sets no content or listeners, so the adapter binds them.
 */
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
class DashboardCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Each view is found by id on first access and then cached. NONE skips locking, so these must
     * be read from one thread, as RecyclerView does when binding on the main thread.
     */
    val icon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
    val textCardTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCardTitle) }
    val textCardText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCardText) }
    val buttonCardAction by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.buttonCardAction) }
    val buttonCloseCard by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.buttonCloseCard) }

    companion object {

        /**
         * Create a new instance of [DashboardCardViewHolder].
         */
        fun create(parent: ViewGroup): DashboardCardViewHolder {
            // attachToRoot is false so RecyclerView adds the view itself, while parent still
            // supplies the layout params.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_card, parent, false)
            return DashboardCardViewHolder(view)
        }
    }
}
