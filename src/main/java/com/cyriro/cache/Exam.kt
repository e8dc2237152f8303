/*
 * Exposes the stored fields of a TEPExam Parse object as read-only properties. Its query selects
 * one user's exams of one exam type.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

@ParseClassName("TEPExam")
class Exam : ParseObject() {

    val isPremium:Boolean
        get() = getBoolean("premium")

    val examMode:Int
        get() = getInt("examMode")

    val examDate:Date?
        get() = getDate("examDate")

    /**
     * Null when examPeriodSecs is unset; a stored fractional number is truncated by toLong.
     */
    val examPeriodSecs:Long?
        get() = getNumber("examPeriodSecs")?.toLong()

    /**
     * getInt yields 0 for a missing field, so unset counts read as zero.
     */
    val examQuestionsCorrect:Int
        get() = getInt("examQuestionsCorrect")

    val examQuestionsWrong:Int
        get() = getInt("examQuestionsWrong")

    companion object {
        fun createQuery(user: AppUser, appId: String): ParseQuery<Exam> {
            return ParseQuery.getQuery<Exam>("TEPExam").apply {
                whereEqualTo("user", user)
                whereEqualTo("examType", appId)
            }
        }
    }
}
