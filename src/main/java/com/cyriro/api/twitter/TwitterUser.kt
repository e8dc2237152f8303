/*
 * Moshi model of a looked-up user's display name and screen name.
 */
package com.cyriro.api.twitter

import com.squareup.moshi.Json

data class TwitterUser(
    @Json(name = "name")
    val name: String? = null,
    @Json(name = "screen_name")
    val screenName: String? = null
)
