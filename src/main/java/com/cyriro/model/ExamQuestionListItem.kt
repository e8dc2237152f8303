package com.cyriro.model

import com.cyriro.data.Question

/**
 * A row of the exam's question list: the question, whether it is flagged, and whether it was answered
 * correctly (null while unanswered).
 */
class ExamQuestionListItem(
        val question: Question,
        val flagged: Boolean,
        val correct: Boolean?)
