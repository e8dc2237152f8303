package com.cyriro.billing

import java.util.Date
import java.util.HashMap

/**
 * A [BillingListener] that ignores every callback, for listeners that need only a few.
 */
open class BillingCallback : BillingListener {

    /**
     * Each override stays open, so a subclass replaces only the callbacks it uses.
     */
    override fun onReady() {}

    override fun onPricesLoaded(prices: HashMap<String, String>) {}

    override fun onPricesFailed(cause: Throwable?) {}

    override fun onPurchased(sku: String, date: Date) {}

    override fun onPurchaseFailed(cause: Throwable?) {}

    override fun onPurchasesRestored(skus: List<String>) {}

    override fun onRestoreFailed(cause: Throwable?) {}

    override fun onDisconnected() {}
}
