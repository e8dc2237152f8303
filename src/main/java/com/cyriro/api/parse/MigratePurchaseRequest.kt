/*
 * JSON body of the migratePurchase cloud call, with the app id plus the store purchase's package
 * name, SKU and token.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MigratePurchaseRequest(
    @Json(name = "appId") val appId: String,
    @Json(name = "packageName") val packageName: String,
    @Json(name = "sku") val sku: String,
    @Json(name = "purchaseToken") val purchaseToken: String
)
