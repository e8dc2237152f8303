/*
 * Holds one question record read from JSON: the question text with its passage, answer,
 * explanation and reference, its classification fields, and up to six distractors. Only the
 * distractors are nullable, so every other field must be present and non-null; classic and
 * isSpecial are plain integers rather than booleans.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ParseCloudExamData(
    @Json(name = "answer") val answer: String,
    @Json(name = "subCategory") val subCategory: String,
    @Json(name = "type") val type: String,
    @Json(name = "explanation") val explanation: String,
    @Json(name = "serial") val serial: String,
    @Json(name = "classic") val classic: Int,
    @Json(name = "isSpecial") val isSpecial: Int,
    @Json(name = "passage") val passage: String,
    @Json(name = "distractor1") val distractor1: String?,
    @Json(name = "distractor2") val distractor2: String?,
    @Json(name = "distractor3") val distractor3: String?,
    @Json(name = "distractor4") val distractor4: String?,
    @Json(name = "distractor5") val distractor5: String?,
    @Json(name = "distractor6") val distractor6: String?,
    @Json(name = "knowledgeArea") val knowledgeArea: String,
    @Json(name = "reference") val reference: String,
    @Json(name = "question") val question: String,
)
