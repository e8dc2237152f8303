package com.cyriro.platform

import com.cyriro.model.KnowledgeAreaSummary

/**
 * Orders subjects from the weakest answered to the best, or from the best to the weakest, then by name.
 */
class SubjectComparator(private val worstFirst: Boolean) : Comparator<KnowledgeAreaSummary> {

    override fun compare(first: KnowledgeAreaSummary, second: KnowledgeAreaSummary): Int {
        // Only the accuracy direction flips. Ties always fall back to the name, A to Z, ignoring
        // case.
        val byAccuracy = if (worstFirst) accuracy(first).compareTo(accuracy(second)) else accuracy(second).compareTo(accuracy(first))
        if (byAccuracy != 0) return byAccuracy
        return first.knowledgeArea.compareTo(second.knowledgeArea, ignoreCase = true)
    }

    // Correct answers out of the questions attempted
    private fun accuracy(subject: KnowledgeAreaSummary) = ScoreFormatter.computeRatio(subject.answered, subject.correct)
}
