/*
 * Shows one Tutor as a row in the tutor list, with photo, name, star rating, title and location.
 * The companion factory inflates the row. bind fills the views, which are found by id lazily on
 * first access. This row keeps the star layout visible and only toggles the no-ratings text.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R
import com.cyriro.model.Tutor
import com.cyriro.view.ProfileView
import com.cyriro.view.WyzantStarLayout

class TutorItemHolder(v: View) : RecyclerView.ViewHolder(v) {

    val profileView: ProfileView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ProfileView>(R.id.profileView) }

    val nameTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textName) }

    val wyzantStarRelativeLayout: WyzantStarLayout by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<WyzantStarLayout>(R.id.starLayout) }

    val textNoRatings: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textNoRatings) }

    val titleTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }

    val locationTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textLocation) }

    fun bind(tutor: Tutor) {
        // The !! makes a non-null imageUrl a precondition; a null one throws NullPointerException
        // here, before any other view is set.
        profileView.showImageUrl(tutor.imageUrl!!)
        nameTextView.text = tutor.name
        wyzantStarRelativeLayout.showRating(tutor)
        // Both branches set visibility, so a recycled holder never keeps the no-ratings state of
        // the tutor it showed before.
        if (tutor.rating <= 0) {
            textNoRatings.visibility = View.VISIBLE
        } else {
            textNoRatings.visibility = View.GONE
        }
        titleTextView.text = tutor.title
        locationTextView.text = tutor.location
    }

    companion object TutorItemFactory {
        fun create(parent: ViewGroup): TutorItemHolder {
            return TutorItemHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_wyzant_tutor, parent, false))
        }
    }
}
