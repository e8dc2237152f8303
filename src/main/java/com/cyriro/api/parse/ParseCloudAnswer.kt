package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ParseCloudAnswer(
    @Json(name = "dateAnswered") val dateAnswered: Date,
    @Json(name = "isCorrectAnswer") val isCorrect: Boolean,
    @Json(name = "isQotDAnswer") val tracker: Boolean,
    @Json(name = "selectedAnswer") val answerCode: String,
    @Json(name = "selectedAnswerText") val answerText: String,
    @Json(name = "question") val question: ParseCloudQuestion
)
