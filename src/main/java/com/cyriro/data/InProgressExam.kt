/*
 * Models an in-progress exam as a Parse object, with each property reading or writing the Parse
 * field of the same name. createQuery searches only the local "InProgressExam" pin, so an exam
 * must be pinned under that name before the query can find it.
 */
package com.cyriro.data

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

@ParseClassName("InProgressExam")
class InProgressExam : ParseObject() {
    var examMode: Int
        get() = getInt("examMode")
        set(value) {put("examMode", value)}

    var durationSeconds: Long
        get() = getLong("durationSeconds")
        set(value) {put("durationSeconds", value)}

    /**
     * The !! throws if the field was never put, so id must be set before it is read. The same
     * applies to creationDate.
     */
    var id: String
        get() = getString("id")!!
        set(value) {put("id", value)}

    var showTimer: Boolean
        get() = getBoolean("showTimer")
        set(value) {put("showTimer", value)}

    var creationDate: Date
        get() = getDate("creationDate")!!
        set(value) {put("creationDate", value)}

    companion object {
        fun createQuery(): ParseQuery<InProgressExam> {
            val query = ParseQuery<InProgressExam>("InProgressExam")
            query.fromPin("InProgressExam")
            return query
        }
    }
}
