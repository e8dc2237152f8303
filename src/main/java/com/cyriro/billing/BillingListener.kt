/*
 * Callbacks that billing reports to: readiness, loaded prices or their failure, a purchase or its
 * failure, restored SKUs or their failure, and disconnection.
 */
package com.cyriro.billing

import java.util.Date
import java.util.HashMap

interface BillingListener {

    fun onReady()

    fun onPricesLoaded(prices: HashMap<String, String>)

    fun onPricesFailed(cause: Throwable?)

    fun onPurchased(sku: String, date: Date)

    fun onPurchaseFailed(cause: Throwable?)

    fun onPurchasesRestored(skus: List<String>)

    fun onRestoreFailed(cause: Throwable?)

    fun onDisconnected()
}
