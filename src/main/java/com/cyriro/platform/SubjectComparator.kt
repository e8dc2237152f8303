package com.cyriro.platform

import com.cyriro.model.KnowledgeAreaSummary

/**
 * Orders subjects by name, or from the best answered to the weakest.
 */
class SubjectComparator(private val alphaOrder: Boolean) : Comparator<KnowledgeAreaSummary> {

    override fun compare(first: KnowledgeAreaSummary, second: KnowledgeAreaSummary): Int {
        if (!alphaOrder) {
            val byAccuracy = accuracy(second).compareTo(accuracy(first))
            if (byAccuracy != 0) return byAccuracy
        }
        return first.knowledgeArea.compareTo(second.knowledgeArea, ignoreCase = true)
    }

    // KnowledgeAreaSummary keeps the correct answers in answered and the attempts in correct
    private fun accuracy(subject: KnowledgeAreaSummary) = ScoreFormatter.computeRatio(subject.correct, subject.answered)
}
