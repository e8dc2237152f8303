/*
 * One answered question in the form Moshi reads and writes: when it was answered, whether it was
 * correct, the tracker flag, the answer's code and text, and the question itself.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ParseCloudAnswer(
    @Json(name = "dateAnswered") val dateAnswered: Date,
    @Json(name = "isCorrect") val isCorrect: Boolean,
    @Json(name = "tracker") val tracker: Boolean,
    @Json(name = "answerCode") val answerCode: String,
    @Json(name = "answerText") val answerText: String,
    @Json(name = "question") val question: ParseCloudQuestion
)
