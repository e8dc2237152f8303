/*
 * Bundles a ParseCloudExam with a list of ParseCloudAnswer entries and a platform string that
 * defaults to "Android".
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordQuizAnswersRequest(
    @Json(name = "exam") val exam: ParseCloudExam,
    @Json(name = "answers") val answers: List<ParseCloudAnswer>,
    @Json(name = "platform") val platform: String = "Android"
)
