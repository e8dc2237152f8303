/*
 * Shows one Subject as a title and description row in the tutor detail list. The companion factory
 * inflates the row layout. bind then copies the subject's two text fields into views that are
 * found by id lazily on first use.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R
import com.cyriro.model.Subject

class TutorDetailSubjectHolder(v: View) : RecyclerView.ViewHolder(v) {

    val titleTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val descriptionTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textDescription) }

    fun bind(subject: Subject) {
        titleTextView.text = subject.title
        descriptionTextView.text = subject.description
    }

    companion object SubjectFactory {
        /**
         * Inflated without attaching, leaving attachment to the RecyclerView.
         */
        fun create(parent: ViewGroup): TutorDetailSubjectHolder {
            return TutorDetailSubjectHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_wyzant_tutor_detail_subject, parent, false))
        }
    }
}
