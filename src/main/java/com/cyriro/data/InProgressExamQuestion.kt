/*
 * Models one question of an in-progress exam as a Parse object. examId links it to its exam and
 * order gives its place in that exam. createQueryForExam reads only the local
 * "InProgressExamQuestion" pin, keeps the given exam's questions and sorts them by order.
 */
package com.cyriro.data

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.lanvivex.synthesize.getListOrEmpty

/**
 * Setting answersJson to a string replaces all answers with that single entry. Setting it to null
 * stores an empty list, so it then reads back as null.
 */
@ParseClassName("InProgressExamQuestion")
class InProgressExamQuestion : ParseObject() {
    // Single selected answer, stored as the first entry of the answers list
    var answersJson: String?
        get() = answers.firstOrNull()
        set(value) { answers =
            if (value != null) listOf(value)
            else listOf()
        }

    /**
     * This value must equal the examId later passed to createQueryForExam, or the question will
     * not be returned.
     */
    fun setExamId(value: String) {
        put("examId", value)
    }

    var questionId: String
        get() = getString("questionId")!!
        set(value) {put("questionId", value)}

    var seed: Long
        get() = getLong("seed")
        set(value) {put("seed", value)}

    var answers: List<String>
        get() = getListOrEmpty("answers")
        set(value) {put("answers", value)}

    /**
     * The query sorts ascending on this value, so lower numbers come first in the exam.
     */
    fun setOrder(value: Int) {
        put("order", value)
    }

    var submitted: Boolean
        get() = getBoolean("submitted")
        set(value) {put("submitted", value)}

    companion object {
        fun createQueryForExam(examId: String): ParseQuery<InProgressExamQuestion> {
            val query = ParseQuery<InProgressExamQuestion>("InProgressExamQuestion")
            query.fromPin("InProgressExamQuestion")
            query.whereEqualTo("examId", examId)
            query.orderByAscending("order")
            return query
        }
    }
}
