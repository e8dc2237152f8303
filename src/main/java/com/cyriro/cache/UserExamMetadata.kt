/*
 * Gives typed access to a user's per-exam record, which holds a list of flagged question strings,
 * plus the query that finds that record by user pointer and exam GUID.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.lanvivex.synthesize.getListOrEmpty

@ParseClassName("UserExamMetadata")
class UserExamMetadata : ParseObject() {
    var flaggedQuestions: List<String>
        get() = getListOrEmpty("flaggedQuestions")
        set(value) {
            put("flaggedQuestions", value)
        }

    companion object {
        /**
         * Both conditions must match; several records for the same pair would all be returned.
         */
        fun queryForUserExam(user: AppUser, examGuid: String): ParseQuery<UserExamMetadata> {
            return ParseQuery.getQuery<UserExamMetadata>("UserExamMetadata")
                .whereEqualTo("user", user)
                .whereEqualTo("examGuid", examGuid)
        }
    }
}
