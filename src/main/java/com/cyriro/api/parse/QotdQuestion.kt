/*
 * Pairs a question serial, read from the JSON key "serial", with a composite key.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QotdQuestion(
    @Json(name = "serial") val questionSerial: String,
    @Json(name = "compositeKey") val compositeKey: String
)
