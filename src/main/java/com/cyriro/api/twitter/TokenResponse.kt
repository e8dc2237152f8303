/*
 * Moshi model of the token endpoint's answer, holding the bearer access token.
 */
package com.cyriro.api.twitter

import com.squareup.moshi.Json

data class TokenResponse(
    @Json(name = "access_token")
    val accessToken: String? = null
)
