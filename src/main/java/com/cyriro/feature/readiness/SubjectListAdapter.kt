/*
 * Lists KnowledgeAreaSummary rows, either in full or as a truncated preview of at most four rows.
 * In the preview, when more than four subjects exist, the fourth row becomes a "see all" footer in
 * place of a subject. setSubjects copies the input and routes through sortSubjects, which sorts in
 * place and rebinds. Row positions map directly to list indices, because the footer can only sit
 * after the three visible subjects.
 */
package com.cyriro.feature.readiness

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.SubjectViewHolder
import com.cyriro.clepbiology.R
import com.cyriro.model.KnowledgeAreaSummary
import com.cyriro.platform.SubjectComparator
import java.util.Collections

class SubjectListAdapter(
        private val truncated: Boolean,
        private val listener: com.cyriro.feature.readiness.SubjectListAdapter.SubjectListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Last index of the truncated row count: four rows give indices 0 to 3.
         */
        private const val FOOTER_POSITION = 3
        private const val DEFAULT_TRUNCATED_ITEM_COUNT = 4

        private const val TYPE_FOOTER = 0
        private const val TYPE_SUBJECT = 1
    }

    private class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {

            fun create(parent: ViewGroup): FooterViewHolder {

                val inflater = LayoutInflater.from(parent.context)

                val view = inflater.inflate(R.layout.footer_subject, parent, false)

                return FooterViewHolder(view)
            }
        }
    }

    interface SubjectListener {
        fun onSubjectClick(subject: KnowledgeAreaSummary)
        fun onSeeAllSubjectsClick(subjects: List<KnowledgeAreaSummary>)
    }

    private val subjects: MutableList<KnowledgeAreaSummary> = mutableListOf()

    /**
     * Examples with truncated set: 10 subjects give 4 rows (3 subjects plus footer), 4 subjects
     * give 4 subject rows, and 2 subjects give 2 rows.
     */
    override fun getItemCount(): Int {
        return if (truncated) {
            subjects.size.coerceAtMost(DEFAULT_TRUNCATED_ITEM_COUNT)
        } else {
            subjects.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The footer appears only when subjects exceed the cap, so exactly four subjects are all
        // shown with no footer.
        return if (truncated && subjects.size > DEFAULT_TRUNCATED_ITEM_COUNT
                && position == FOOTER_POSITION) {
            TYPE_FOOTER
        } else {
            TYPE_SUBJECT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        when (viewType) {
            TYPE_FOOTER -> {

                return FooterViewHolder.create(parent).apply {
                    // Passes the adapter's own backing list, which later setSubjects or
                    // sortSubjects calls change in place.
                    itemView.setOnClickListener { listener.onSeeAllSubjectsClick(subjects) }
                }
            }
            TYPE_SUBJECT -> {

                return SubjectViewHolder.create(parent).apply {
                    itemView.setOnClickListener {
                        if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        // No header precedes the subjects, so the adapter position is the list
                        // index directly.
                        val subject = subjects[adapterPosition]
                        listener.onSubjectClick(subject)
                    }
                }
            }
            else -> throw IllegalStateException("Huh?")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The footer has no data to bind.
        if (holder.itemViewType == TYPE_SUBJECT) {
            (holder as SubjectViewHolder).bind(subjects[position])
        }
    }

    fun setSubjects(subjects: Collection<KnowledgeAreaSummary>?) {

        this.subjects.clear()

        if (subjects != null) {

            this.subjects.addAll(subjects)

            // Non-null input is sorted worst-first by default, and sortSubjects also issues the
            // change notification.
            sortSubjects(true)
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * Reorders the whole list through SubjectComparator and rebinds every row, so a truncated
     * preview shows the first three or four subjects in the new order.
     */
    fun sortSubjects(showWorstFirst: Boolean) {

        Collections.sort(subjects, SubjectComparator(showWorstFirst))

        notifyDataSetChanged()
    }
}
