/*
 * Decodes a response whose url sits inside a nested data object; getUrl returns null when either
 * level is missing.
 */
package com.cyriro.api.facebook

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PictureResponse(
    @Json(name = "data")
    val data: Data? = null
) {
    @JsonClass(generateAdapter = true)
    data class Data(
        @Json(name = "url")
        val url: String? = null
    )

    fun getUrl(): String? {
        return data?.url
    }
}
