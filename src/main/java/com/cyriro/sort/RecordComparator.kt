package com.cyriro.sort

import com.cyriro.model.QuestionRecord

/**
 * Orders question records by the QOTD history sort option: 0 newest first, 1 oldest first,
 * 2 correct answers first, 3 incorrect answers first (newest first within each group).
 */
class RecordComparator(private val sortOrderId: Int) : Comparator<QuestionRecord> {
    override fun compare(o1: QuestionRecord, o2: QuestionRecord): Int {
        val newestFirst = compareValues(o2.answerRecord.createdAt, o1.answerRecord.createdAt)
        // Comparing o2 to o1 puts true before false, so correct answers come first.
        val correctFirst = compareValues(o2.answerRecord.isCorrectAnswer, o1.answerRecord.isCorrectAnswer)
        // Any id other than 1, 2 or 3 sorts newest first.
        return when (sortOrderId) {
            1 -> -newestFirst
            2 -> if (correctFirst != 0) correctFirst else newestFirst
            3 -> if (correctFirst != 0) -correctFirst else newestFirst
            else -> newestFirst
        }
    }
}
