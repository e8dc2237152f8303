/*
 * Shows one knowledge area's score in a list row. bind writes the name, a rounded percent and a
 * correct-of-total count. It then tints the percent text and the status bar with one color that
 * ScoreFormatter picks from the area's ratio.
 */
package com.cyriro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.clepbiology.R
import com.cyriro.model.KnowledgeArea
import com.cyriro.platform.ScoreFormatter

class KnowledgeAreaViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    val textTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val textCorrect by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCorrect) }
    val textPercent by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textPercent) }

    val scoreStatusView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.scoreStatusView) }

    fun bind(knowledgeArea: KnowledgeArea) {
        textTitle.text = knowledgeArea.name

        // Divides correct by total as a float and rounds to a whole percent. For example, 3
        // correct and 1 incorrect give 0.75 * 100 = 75, shown as 75%. With no answers, 0 / 0f is
        // NaN, which Math.round turns into 0.
        val percentCorrect = Math.round(knowledgeArea.correct / (knowledgeArea.correct + knowledgeArea.incorrect).toFloat() * 100)
        textPercent.text = "$percentCorrect%"

        val ratio = ScoreFormatter.computeRatio(knowledgeArea.correct + knowledgeArea.incorrect, knowledgeArea.correct)

        // The same resolved color goes to both the percent text and the bar, so they always match.
        val color = ContextCompat.getColor(itemView.context, ScoreFormatter.getScoreColorRes(ratio))
        textPercent.setTextColor(color)
        scoreStatusView.setBackgroundColor(color)

        textCorrect.text = "${knowledgeArea.correct} of ${knowledgeArea.correct + knowledgeArea.incorrect} Correct"
    }

    companion object {

        /**
         * Create a new instance of [KnowledgeAreaViewHolder].
         */
        fun create(parent: ViewGroup): KnowledgeAreaViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_exam_metrics_knowledge_area, parent, false)
            return KnowledgeAreaViewHolder(view)
        }
    }
}
