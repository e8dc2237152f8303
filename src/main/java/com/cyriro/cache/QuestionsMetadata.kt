/*
 * Typed Parse object for the question set's metadata (version, question count, knowledge-area
 * names and check dates), queried from the local pin named "QuestionsMetadata". The four-argument
 * constructor stores the fields and the getters read them back.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.lanvivex.synthesize.getListOrEmpty
import java.util.Date

@ParseClassName("QuestionsMetadata")
class QuestionsMetadata : ParseObject {

    val version: String
        get() = getString("version")!!

    val lastSyncDate: Date?
        get() = getDate("lastSyncDate")

    var lastVersionCheckDate: Date?
        get() = getDate("lastVersionCheckDate")
        set(lastVersionCheckDate) {
            // Passing null removes the key instead of storing a null value.
            if (lastVersionCheckDate == null) {
                remove("lastVersionCheckDate")
            } else {
                put("lastVersionCheckDate", lastVersionCheckDate)
            }
        }

    val knowledgeAreas: List<String>
        get() = getListOrEmpty("knowledgeAreas")

    val numberOfQuestions: Int
        get() = getInt("numberOfQuestions")

    @Suppress("unused")
    constructor() : super()

    constructor(version: String, numberOfQuestions: Int, knowledgeAreaNames: List<String>, fromRemote: Boolean) : super() {
        put("version", version)
        put("numberOfQuestions", numberOfQuestions)
        put("knowledgeAreas", knowledgeAreaNames)
        put("fromRemote", fromRemote)
    }

    companion object {
        /**
         * Reads only the local pin, not the server.
         */
        fun createQuery(): ParseQuery<QuestionsMetadata> = ParseQuery.getQuery<QuestionsMetadata>("QuestionsMetadata").apply {
            fromPin("QuestionsMetadata")
        }
    }
}
