// Stand-in for Google Play Billing 1.x (not served): an owned in-app product.
package com.android.billingclient.api

class Purchase(val sku: String, val purchaseToken: String, val purchaseTime: Long, val packageName: String)
