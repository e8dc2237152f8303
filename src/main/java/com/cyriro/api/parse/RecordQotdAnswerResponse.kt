/*
 * Turns the JSON answer of the recordQotdAnswer cloud function into typed Parse objects. fromJson
 * unwraps result and decodes its answer and questionMetrics entries with Parse's decoder.
 */
package com.cyriro.api.parse

import com.cyriro.cache.AnswerRecord
import com.cyriro.cache.QuestionMetrics
import com.parse.ParseExtended
import org.json.JSONObject

/**
 * The answer record and question metrics that the recordQotdAnswer cloud function saved.
 */
class RecordQotdAnswerResponse(val answer: AnswerRecord, val questionMetrics: QuestionMetrics) {
    companion object {
        fun fromJson(json: JSONObject): RecordQotdAnswerResponse {
            val result = json.getJSONObject("result")
            // A missing key throws JSONException, and a decoded object of another class throws
            // ClassCastException.
            return RecordQotdAnswerResponse(
                    ParseExtended.decode(result.getJSONObject("answer")) as AnswerRecord,
                    ParseExtended.decode(result.getJSONObject("questionMetrics")) as QuestionMetrics)
        }
    }
}
