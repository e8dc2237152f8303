/*
 * Bundles a ParseCloudQotdExam with a single ParseCloudAnswer and a platform string that defaults
 * to "Android".
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordQotdAnswerRequest(
    @Json(name = "exam") val exam: ParseCloudQotdExam,
    @Json(name = "answer") val answer: ParseCloudAnswer,
    @Json(name = "platform") val platform: String = "Android"
)
