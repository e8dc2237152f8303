/*
 * Describes the JSON of a question bank export for Moshi's generated adapters. Every property is
 * nullable, so an absent key is read as null instead of failing the parse. The @Json names pin the
 * JSON keys, so renaming a property does not change the format.
 */
package com.cyriro.shared

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A question bank export: the content version and its items (bundled as res/raw/export, or downloaded).
 */
@JsonClass(generateAdapter = true)
data class Export(
    @Json(name = "version") val version: String?,
    @Json(name = "items") val items: List<Item>?
) {
    /**
     * Each item is one question: its serial, knowledge area and subcategory, question and answer
     * text, up to six distractors, and its explanation, passage and reference. It also holds image
     * names for the question, explanation and passage, with numeric flags kept as Int.
     */
    @JsonClass(generateAdapter = true)
    data class Item(
        @Json(name = "serial") val serial: String?,
        // 1 = removed from the bank
        @Json(name = "status") val status: Int?,
        @Json(name = "type") val type: String?,
        @Json(name = "classic") val classic: Int?,
        @Json(name = "isSpecial") val isSpecial: Int?,
        @Json(name = "knowledgeArea") val knowledgeArea: String?,
        @Json(name = "subCategory") val subCategory: String?,
        @Json(name = "question") val question: String?,
        @Json(name = "answer") val answer: String?,
        @Json(name = "distractor1") val distractor1: String?,
        @Json(name = "distractor2") val distractor2: String?,
        @Json(name = "distractor3") val distractor3: String?,
        @Json(name = "distractor4") val distractor4: String?,
        @Json(name = "distractor5") val distractor5: String?,
        @Json(name = "distractor6") val distractor6: String?,
        @Json(name = "explanation") val explanation: String?,
        @Json(name = "passage") val passage: String?,
        @Json(name = "reference") val reference: String?,
        @Json(name = "questionImage") val questionImage: String?,
        @Json(name = "explanationImage") val explanationImage: String?,
        @Json(name = "passageImage") val passageImage: String?
    )
}
