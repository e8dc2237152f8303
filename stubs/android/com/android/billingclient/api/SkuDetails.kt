// Stand-in for Google Play Billing 1.x (not served): a product and its price.
package com.android.billingclient.api

class SkuDetails(val sku: String, val price: String)
