/*
 * Derives answer progress for an exam; counting and all-answered treat a question as answered only
 * when it is submitted and has answersJson.
 */
package com.cyriro.extensions

import com.cyriro.model.ExamWithQuestions

fun ExamWithQuestions.answeredCount(): Int {
    return questions.count { it.submitted && it.answersJson != null }
}

fun ExamWithQuestions.areAllQuestionsAnswered(): Boolean {
    return questions.all { it.submitted && it.answersJson != null }
}

fun ExamWithQuestions.furthestQuestionAnswered(): Int {
    val allQuestions = questions
    // Index of the last question that has an answer, or 0 if none has.
    return allQuestions.indices.lastOrNull { allQuestions[it].answersJson != null } ?: 0
}

fun ExamWithQuestions.progress(): Int {
    if (questions.isEmpty()) {
        return 100
    }

    // Truncates rather than rounds: 3 of 4 answered gives 75, 2 of 3 gives 66.
    return ((answeredCount().toDouble() / questions.size.toDouble()) * 100.0).toInt()
}
