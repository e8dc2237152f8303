/*
 * Registers TEPExamHistory as a Parse subclass with a per-user query that filters on appId, not
 * the examType field used by Exam and AnswerRecord.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

@ParseClassName("TEPExamHistory")
class ExamHistory : ParseObject() {
    companion object {
        fun createQuery(user: AppUser, appId: String): ParseQuery<ExamHistory> {
            return ParseQuery.getQuery<ExamHistory>("TEPExamHistory").apply {
                whereEqualTo("user", user)
                whereEqualTo("appId", appId)
            }
        }
    }
}
