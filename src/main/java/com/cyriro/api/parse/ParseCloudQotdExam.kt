/*
 * Holds a reduced exam record of three fields, of which only examGuid may be null or absent.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ParseCloudQotdExam(
    @Json(name = "examGuid") val examGuid: String?,
    @Json(name = "examDate") val examDate: Date,
    @Json(name = "examType") val examType: String,
)
