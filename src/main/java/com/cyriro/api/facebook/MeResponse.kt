/*
 * Moshi model of the current user; both fields are null when absent from the JSON.
 */
package com.cyriro.api.facebook

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeResponse(
    @Json(name = "name")
    val name: String? = null,
    @Json(name = "id")
    val id: String? = null
)
