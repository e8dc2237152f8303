package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

@ParseClassName("UserExamMetadata")
class UserExamMetadata : ParseObject() {
    var flaggedQuestions: List<String>
        get() = com.lanvivex.synthesize.a.a(this, "flaggedQuestions")
        set(value) {
            put("flaggedQuestions", value)
        }

    companion object {
        fun queryForUserExam(user: AppUser, examGuid: String): ParseQuery<UserExamMetadata> {
            return ParseQuery.getQuery<UserExamMetadata>("UserExamMetadata")
                .whereEqualTo("user", user)
                .whereEqualTo("examGuid", examGuid)
        }
    }
}
