/*
 * Store billing operations; their results arrive through the listener passed to setListener.
 */
package com.cyriro.billing

interface BillingService {

    fun setListener(listener: BillingListener)

    fun purchase(sku: String)

    fun loadPrices(skus: List<String>)

    fun restorePurchases()

    fun notifyFulfillment(success: Boolean)
}
