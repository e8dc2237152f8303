/*
 * Shows a RecyclerView list with one header row at position 0 followed by one row per
 * KnowledgeArea. Every question position is offset by one, and getQuestion undoes that offset for
 * both binding and clicks. setQuestions replaces the backing list and rebinds everything. Click
 * handlers are attached once per created holder and look up the question from the holder's current
 * position at tap time, so recycled holders report the row they currently show.
 */
package com.cyriro.feature.readiness

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.adapter.KnowledgeAreaViewHolder
import com.cyriro.clepbiology.R
import com.cyriro.model.KnowledgeArea

class QuestionListAdapter(
        private val headerTextRes: Int,
        private val listener: QuestionClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_TITLE = 0;
        private const val TYPE_QUESTION = 1;
    }

    private val questions: MutableList<KnowledgeArea> = mutableListOf()

    /**
     * The extra row is the header, so a null or empty question list still shows the header on its
     * own.
     */
    override fun getItemCount(): Int {
        return questions.size + 1
    }

    override fun getItemViewType(position: Int): Int {

        return if (position == 0) {
            TYPE_TITLE
        } else {
            TYPE_QUESTION
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == TYPE_TITLE) {

            return TitleViewHolder.create(parent).apply {
                itemView.setOnClickListener { listener.onHeaderClick() }
            }
        }

        return KnowledgeAreaViewHolder.create(parent).apply {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while the holder is detached or its item is
                // being removed, and getQuestion would then read index -2.
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onQuestionClick(getQuestion(adapterPosition))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder.itemViewType) {
            TYPE_TITLE -> {
                (holder as TitleViewHolder).setTitle(headerTextRes)
            }
            TYPE_QUESTION -> {

                holder as KnowledgeAreaViewHolder

                // Example: position 3 reads questions[2], because position 0 is the header.
                val question = getQuestion(position)

                holder.bind(question)
            }
        }
    }

    /**
     * Elements are copied into the adapter's own list, so later changes to the caller's collection
     * are not shown until this is called again; null leaves only the header.
     */
    fun setQuestions(questions: Collection<KnowledgeArea>?) {

        this.questions.clear()

        if (questions != null) {
            this.questions.addAll(questions)
        }

        notifyDataSetChanged()
    }

    private fun getQuestion(position: Int): KnowledgeArea {
        return questions[position - 1]
    }

    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {

            fun create(parent: ViewGroup): TitleViewHolder {

                val inflater = LayoutInflater.from(parent.context)

                val view = inflater.inflate(R.layout.item_review_all_questions, parent, false)

                return TitleViewHolder(view)
            }
        }

        /**
         * Looked up on first use and then cached, with no synchronization, so it relies on being
         * accessed from a single thread.
         */
        val textTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }

        fun setTitle(title: Int) {
            textTitle.setText(title)
        }
    }

    /**
     * onHeaderClick fires for the header row; onQuestionClick receives the question under the
     * tapped row.
     */
    interface QuestionClickListener {
        fun onHeaderClick()
        fun onQuestionClick(question: KnowledgeArea)
    }
}
