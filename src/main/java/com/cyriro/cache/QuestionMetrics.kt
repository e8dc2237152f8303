/*
 * Maps a Parse object of class "TEPQuestionMetrics" onto typed Kotlin properties, each reading and
 * writing the Parse field of the same name. A record links a question serial to a user and an exam
 * type through setUser and setExamType. buildQuery selects records by those two fields.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

@ParseClassName("TEPQuestionMetrics")
class QuestionMetrics : ParseObject() {

    /**
     * The getter throws a NullPointerException when the field was never set; knowledgeArea behaves
     * the same way.
     */
    var questionSerial: String
        get() = getString("questionSerial")!!
        set(value) {
            put("questionSerial", value)
        }

    /**
     * Parse returns false for a missing boolean field, so unset flags read as false.
     */
    var isQotdAttempted: Boolean
        get() = getBoolean("isQotdAttempted")
        set(value) {
            put("isQotdAttempted", value)
        }

    var isFlagged: Boolean
        get() = getBoolean("isFlagged")
        set(value) {
            put("isFlagged", value)
        }

    var isSpecial: Boolean
        get() = getBoolean("isSpecial")
        set(value) {
            put("isSpecial", value)
        }

    var isFree: Boolean
        get() = getBoolean("isFree")
        set(value) {
            put("isFree", value)
        }

    var isClassic: Boolean
        get() = getBoolean("isClassic")
        set(value) {
            put("isClassic", value)
        }

    var lastSeen: Date?
        get() = getDate("lastSeen")
        set(value) {
            // Null removes the field instead of storing a null value, so the getter returns null
            // afterwards; qotdDate follows the same rule.
            if (value == null) {
                remove("lastSeen")
            } else {
                put("lastSeen", value)
            }
        }

    var qotdDate: Date?
        get() = getDate("qotdDate")
        set(value) {
            if (value == null) {
                remove("qotdDate")
            } else {
                put("qotdDate", value)
            }
        }

    var hasViewed: Boolean
        get() = getBoolean("hasViewed")
        set(value) {
            put("hasViewed", value)
        }

    /**
     * Reads as 0 when the field is unset.
     */
    var experienceCount: Int
        get() = getInt("experienceCount")
        set(value) {
            put("experienceCount", value)
        }

    var knowledgeArea: String
        get() = getString("knowledgeArea")!!
        set(value) {
            put("knowledgeArea", value)
        }

    fun setUser(user: AppUser) {
        put("user", user)
    }

    fun setExamType(examType: String) {
        put("examType", examType)
    }

    fun setFreeAndSpecial(isFree: Boolean) {
        // Both flags take the same value, so isUnlocked equals isFree right after this call.
        this.isFree = isFree
        this.isSpecial = isFree
    }

    /**
     * True when either flag is set, including when they were set separately through their own
     * properties.
     */
    val isUnlocked: Boolean
        get() = isFree || isSpecial

    companion object {
        fun buildQuery(user: AppUser, examType: String): ParseQuery<QuestionMetrics> {
            // Uses the same class name as the annotation, and both conditions must match for a
            // record to be returned.
            return ParseQuery.getQuery<QuestionMetrics>("TEPQuestionMetrics").apply {
                whereEqualTo("user", user)
                whereEqualTo("examType", examType)
            }
        }
    }
}
