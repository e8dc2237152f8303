/*
 * Holds the views of the tutor detail header row in a RecyclerView and fills them from one Tutor.
 * The companion factory inflates the header layout. The adapter then calls bind with a tutor. Each
 * view is looked up by id only on first use through the lazy properties. bind pushes image, name,
 * rating, title, location, hourly rate and subject-label visibility straight into those views.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.clepbiology.R
import com.cyriro.model.Tutor
import com.cyriro.view.ProfileView
import com.cyriro.view.WyzantLargeStarLayout

class TutorDetailHeaderHolder(v: View) : RecyclerView.ViewHolder(v) {

    /**
     * Lazy with no locking, so each lookup runs once per holder on first access; this assumes all
     * access comes from the thread that binds the row.
     */
    val profileView: ProfileView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ProfileView>(R.id.profileView) }

    val nameTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textName) }
    val titleTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val locationTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textLocation) }
    val hourlyRateTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textHourly) }

    val wyzantStarRelativeLayout: WyzantLargeStarLayout by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<WyzantLargeStarLayout>(R.id.starLayout) }
    val textNoRatings: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textNoRatings) }

    val textSubjects: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textSubjects) }

    fun bind(tutor: Tutor) {
        profileView.showImageUrl(tutor.imageUrl)
        nameTextView.text = tutor.name
        wyzantStarRelativeLayout.showRating(tutor)
        // A rating of zero or below hides the star layout and shows the no-ratings text instead,
        // after showRating has already run.
        if (tutor.rating <= 0) {
            wyzantStarRelativeLayout.visibility = View.GONE
            textNoRatings.visibility = View.VISIBLE
        }
        titleTextView.text = tutor.title
        locationTextView.text = tutor.location
        // The colour is resolved through the application context held by App, not through this
        // view's own context.
        locationTextView.setTextColor(ContextCompat.getColor(App.instance.applicationContext, R.color.primary))
        // The first dollar sign is literal and the second opens the template, so an hourly rate of
        // 45 shows as $45.
        hourlyRateTextView.text = "$${tutor.hourlyRate}"

        // Only an empty (not a missing) subject list hides the subjects label
        textSubjects.visibility = if (tutor.subjects?.isEmpty() ?: false) View.GONE else View.VISIBLE
    }

    companion object TutorDetailHeaderFactory {
        /**
         * Inflated with attachToRoot false because the RecyclerView attaches the holder's view
         * itself.
         */
        fun create(parent: ViewGroup): TutorDetailHeaderHolder {
            return TutorDetailHeaderHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_wyzant_tutor_detail_header, parent, false))
        }
    }
}
