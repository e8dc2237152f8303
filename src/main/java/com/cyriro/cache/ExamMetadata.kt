/*
 * Maps the Parse class ExamMetadata to read-only accessors for its fields; nativeAppName throws
 * when the field is absent. queryByAppId builds a query filtered by appId but does not run it.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

@ParseClassName("ExamMetadata")
class ExamMetadata : ParseObject() {

    val examGuid: String?
        get() = getString("examGuid")

    val hideReferences: Boolean
        get() = getBoolean("hideReferences")

    val nativeAppName: String
        get() = getString("nativeAppName")!!

    companion object {

        fun queryByAppId(appId: String): ParseQuery<ExamMetadata> {
            val query = ParseQuery.getQuery<ExamMetadata>("ExamMetadata")
            query.whereEqualTo("appId", appId)
            return query
        }
    }
}
