/*
 * Shows one tutor as a scrolling list of a header row, one row per subject and a footer row with
 * profile and contact actions. getItemCount and getItemViewType map positions to row kinds,
 * onCreateViewHolder builds a holder for each kind, and onBindViewHolder casts that holder back
 * and fills it from the tutor. Subject rows are offset by the header, so position p shows
 * subjects[p - 1]. The tutor and both callbacks are fixed at construction.
 */
package com.cyriro.feature.wyzant

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.FooterViewHolder
import com.cyriro.adapter.TutorDetailHeaderHolder
import com.cyriro.adapter.TutorDetailSubjectHolder
import com.cyriro.model.Subject
import com.cyriro.model.Tutor

class TutorDetailAdapter(private val tutor: Tutor,
                         private val viewProfileListener: (Tutor) -> Unit,
                         private val contactListener: (Tutor) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_SUBJECT = 1
        private const val VIEW_TYPE_FOOTER = 2
    }

    override fun getItemCount(): Int {
        // A null subject list counts as zero, so the list still has two rows, the header and the
        // footer.
        val subjectsCount = tutor.subjects?.size ?: 0
        //We have one for the header, plus one for each subject, plus one for the footer
        return 1 + subjectsCount + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when(position) {
            0 -> VIEW_TYPE_HEADER
            // Position 0 is tested first, so the header wins. With no subjects itemCount is 2 and
            // position 1 becomes the footer.
            itemCount - 1 -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_SUBJECT
        }
    }

    override fun onBindViewHolder(holderIn: RecyclerView.ViewHolder, position: Int) {
        // Each cast relies on onCreateViewHolder having built the matching holder class for the
        // same view type.
        when (getItemViewType(position)) {
            VIEW_TYPE_HEADER -> {
                val headerHolder = holderIn as TutorDetailHeaderHolder
                headerHolder.bind(tutor)
            }
            VIEW_TYPE_FOOTER -> {
                val footerHolder = holderIn as FooterViewHolder
                // The listeners are set again on every bind and call the callbacks with this
                // adapter's tutor.
                footerHolder.textViewProfile.setOnClickListener { viewProfileListener(tutor) }
                footerHolder.buttonContact.setOnClickListener { contactListener(tutor) }
                footerHolder.bind(tutor)
            }
            VIEW_TYPE_SUBJECT -> {
                val subjectHolder = holderIn as TutorDetailSubjectHolder
                val subject = getItem(position)
                subjectHolder.bind(subject)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_SUBJECT -> {
                TutorDetailSubjectHolder.create(parent)
            }
            VIEW_TYPE_HEADER -> {
                TutorDetailHeaderHolder.create(parent)
            }
            else -> {
                FooterViewHolder.create(parent)
            }
        }
    }

    private fun getItem(position: Int): Subject {
        // The !! holds because subject rows exist only when the list has entries. For example,
        // position 1 reads subjects[0].
        return tutor.subjects!![position - 1]
    }

}
