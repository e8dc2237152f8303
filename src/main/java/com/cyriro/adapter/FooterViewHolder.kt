/*
 * Builds and fills the footer row of a tutor detail list. `create` inflates the footer layout into
 * a holder, and `bind` sets the contact button label and shows or hides the full-profile line for
 * the given tutor.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.clepbiology.R
import com.cyriro.model.Tutor

class FooterViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    /**
     * Each view is looked up on first access and then cached; NONE skips locking, so these are
     * meant to be read from one thread.
     */
    val buttonContact by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<Button>(R.id.buttonContact) }
    val textViewProfile by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textViewProfile) }

    fun bind(tutor: Tutor?) {
        val name = if (tutor != null)
            tutor.name
        else
            ""
        // A null tutor gives an empty name, so the label becomes "Contact " with a trailing space;
        // only a tutor whose name is null gives plain "Contact".
        buttonContact.text = if (name != null) "Contact " + name else "Contact"

        textViewProfile.text = App.get().baseContext.getString(R.string.view_full_profile_on_wyzant)
        // The profile text is always set, but it is only shown when the tutor has a non-null
        // website.
        textViewProfile.visibility = if (tutor?.website != null)
            View.VISIBLE
        else
            View.GONE
    }

    companion object {
        fun create(parent: ViewGroup): FooterViewHolder {
            return FooterViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_wyzant_tutor_detail_footer, parent, false)
            )
        }
    }
}
