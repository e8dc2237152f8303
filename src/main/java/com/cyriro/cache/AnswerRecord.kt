/*
 * Maps the TEPAnswerRecord Parse class to read-only properties and builds the query for one user's
 * records of one exam type. Each property reads the stored field on every access.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.lanvivex.synthesize.getListOrEmpty

@ParseClassName("TEPAnswerRecord")
class AnswerRecord : ParseObject() {

    val selectedAnswerText:String?
        get() = getString("selectedAnswerText")

    val selectedAnswers:List<String>
        get() = getListOrEmpty("selectedAnswers")

    val isCorrectAnswer:Boolean
        get() = getBoolean("isCorrectAnswer")

    val isQotDAnswer:Boolean
        get() = getBoolean("isQotDAnswer")

    /**
     * A record without questionSerial throws when this is read, because of the non-null assertion.
     */
    val questionSerial:String
        get() = getString("questionSerial")!!

    val exam:Exam?
        get() = if (containsKey("exam")) get("exam") as Exam? else null

    val seed:Long
        get() = getLong("seed")

    companion object {

        fun createQuery(user: AppUser, appId: String): ParseQuery<AnswerRecord> {
            return ParseQuery.getQuery<AnswerRecord>("TEPAnswerRecord").apply {
                whereEqualTo("user", user)
                whereEqualTo("examType", appId)
                // Include makes the exam pointer arrive with its fields, so exam.examDate can be
                // read without another fetch.
                include("exam")
            }
        }
    }
}
