/*
 * Holds a question's classic, flagged and special flags, its knowledge area and its serial.
 * @JsonClass asks Moshi to generate an adapter for these fields.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ParseCloudQuestion(
    @Json(name = "isClassic") val isClassic: Boolean,
    @Json(name = "isFlagged") val isFlagged: Boolean,
    @Json(name = "isSpecial") val isSpecial: Boolean,
    @Json(name = "knowledgeArea") val knowledgeArea: String,
    @Json(name = "questionSerial") val questionSerial: String
)
