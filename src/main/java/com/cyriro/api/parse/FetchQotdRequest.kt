/*
 * JSON body of the fetchQotd cloud call: the exam, the content version and the date to fetch for.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class FetchQotdRequest(
    @Json(name = "examGuid") val examGuid: String,
    @Json(name = "contentVersion") val contentVersion: String,
    @Json(name = "date") val date: Date
)
