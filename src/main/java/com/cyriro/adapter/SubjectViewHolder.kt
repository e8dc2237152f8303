/*
 * Renders one knowledge-area row with a progress line, a rounded percentage and a score color.
 * `create` inflates the row layout, and `bind` fills it from a `KnowledgeAreaSummary`, taking the
 * ratio and color resource from `ScoreFormatter`.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R
import com.cyriro.model.KnowledgeAreaSummary
import com.cyriro.platform.ScoreFormatter

class SubjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val textSubject by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textSubject) }
    val textProgress by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textProgress) }
    val textPercent by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textPercent) }
    val viewColor by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.color) }

    fun bind(subject: com.cyriro.model.KnowledgeAreaSummary) {
        textSubject.text = subject.knowledgeArea

        // Questions not yet answered; for example, total 50 and answered 20 gives 30.
        val remaining = subject.total - subject.answered
        val progress = String.format(
            itemView.context.getString(R.string.subject_progress_detail_progress),
            subject.correct,
            subject.answered
        )
        val remainingText = String.format(
            itemView.context.getString(R.string.subject_progress_detail_progress_remaining),
            remaining
        )
        // The two formatted resource strings are joined with a single space into one line, e.g.
        // correct 15 of answered 20, then the remaining count.
        textProgress.text = "$progress $remainingText"

        val ratio = ScoreFormatter.computeRatio(subject.answered, subject.correct)
        // The ratio is treated as a fraction: it is scaled by 100 and rounded to the nearest whole
        // number, so 0.756 shows "76%".
        textPercent.text = "${Math.round(100f * ratio)}%"
        // The resource id is resolved once into a color int, and the same color is used for the
        // percent text and the color swatch.
        val color = ContextCompat.getColor(itemView.context, ScoreFormatter.getScoreColorRes(ratio))
        textPercent.setTextColor(color)
        viewColor.setBackgroundColor(color)
    }

    companion object {
        fun create(parent: ViewGroup): SubjectViewHolder {
            return SubjectViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_subject, parent, false)
            )
        }
    }
}
