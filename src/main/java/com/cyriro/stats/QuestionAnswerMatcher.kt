/*
 * Maps each question to an answer record with the same serial; questions with no such record are
 * left out of the map, and unmatched records are ignored.
 */
package com.cyriro.stats

import com.cyriro.cache.AnswerRecord
import com.cyriro.data.Question
import java.util.HashMap

object QuestionAnswerMatcher {
    fun matchAnswers(questions: Collection<Question>, answerRecords: Collection<AnswerRecord>): HashMap<Question, AnswerRecord> {
        val answerMap = hashMapOf<Question, AnswerRecord>()

        // Pair each question with the first answer record that has its serial
        for (q in questions) {
            for (ar in answerRecords) {
                if (q.serial == ar.questionSerial) {
                    answerMap[q] = ar
                    break
                }
            }
        }
        return answerMap
    }
}
