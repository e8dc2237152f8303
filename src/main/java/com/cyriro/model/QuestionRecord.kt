/*
 * Joins a question with the user's answer record and its metrics.
 */
package com.cyriro.model

import com.cyriro.cache.AnswerRecord
import com.cyriro.cache.QuestionMetrics
import com.cyriro.data.Question

class QuestionRecord(
        val question: Question,
        val answerRecord: AnswerRecord,
        val metric: QuestionMetrics) {

    fun selectedAnswers(): Set<String> {
        val selectedAnswers = answerRecord.selectedAnswers
        val manualAnswer = answerRecord.selectedAnswerText

        // Chosen options win over typed text, which counts only when it is not blank. For example,
        // options A and B with text x give {A, B}.
        return when {
            selectedAnswers.isNotEmpty() -> selectedAnswers.toHashSet()
            manualAnswer != null && manualAnswer.isNotBlank() -> setOf(manualAnswer)
            else -> emptySet()
        }
    }
}
