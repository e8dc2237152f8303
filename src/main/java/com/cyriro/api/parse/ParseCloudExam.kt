/*
 * Describes one exam record as exchanged in JSON; Moshi binds it through
 * ParseCloudExamJsonAdapter, where only examGuid may be null or absent.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ParseCloudExam(
    @Json(name = "examGuid") val examGuid: String?,
    @Json(name = "examDate") val examDate: Date,
    @Json(name = "examMode") val examMode: Int,
    @Json(name = "examPeriodSecs") val examPeriodSecs: Long,
    @Json(name = "examType") val examType: String,
    @Json(name = "isRetake") val isRetake: Boolean,
)
