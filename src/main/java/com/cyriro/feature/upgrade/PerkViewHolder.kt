/*
 * Inflates the item_perk row and fills it from a Perk: the message, a check or dot icon, and a
 * disclaimer button shown only when a subtitle exists.
 */
package com.cyriro.feature.upgrade

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyriro.clepbiology.R

class PerkViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object Factory {
        fun create(parent: ViewGroup): PerkViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view  = inflater.inflate(com.cyriro.clepbiology.R.layout.item_perk, parent, false)
            return PerkViewHolder(view)
        }
    }

    /**
     * Each view is looked up once on first access; NONE skips locking, since the lookup happens on
     * the UI thread.
     */
    val textView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text) }
    val icon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
    val buttonDisclaimer by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<View>(com.cyriro.clepbiology.R.id.buttonDisclaimer)
    }

    fun bind(perk: Perk) {
        textView.text = perk.message

        icon.setImageResource(if (perk.included) com.cyriro.clepbiology.R.drawable.ic_check_blue_24dp else com.cyriro.clepbiology.R.drawable.dot_blue_grey)
        // INVISIBLE rather than GONE keeps the button's space, so rows with and without a
        // disclaimer stay the same width.
        buttonDisclaimer.visibility = if (perk.subtitle == null) View.INVISIBLE else View.VISIBLE
    }

}
