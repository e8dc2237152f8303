// Stand-in for Google Play Billing 1.x (com.android.billingclient:billing, not served). It is a store where nothing
// is bought: setup succeeds, a price query answers the prices of catalogue.properties beside this file, the purchase
// flow ends cancelled and the history is empty.
// Only a test's own call to addTestPurchase puts a purchase in it, which the history and a purchase of that sku return.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Properties

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener"))
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Setup finishes at once on the caller's thread; Play Billing answers asynchronously.
        listener.onBillingSetupFinished(BillingResponse.OK)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val purchase = testPurchases.firstOrNull { it.sku == params.sku }
        if (purchase != null) {
            listener.onPurchasesUpdated(BillingResponse.OK, listOf(purchase))
            return BillingResponse.OK
        }
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
        return BillingResponse.USER_CANCELED
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Answered on the main thread a moment later, as Play answers over IPC once the caller's screen is up
        val details = params.skus.mapNotNull { sku -> catalogue.getProperty(sku)?.let { SkuDetails(sku, it) } }
        Handler(Looper.getMainLooper()).postDelayed({ listener.onSkuDetailsResponse(BillingResponse.OK, details) }, 100)
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        listener.onPurchaseHistoryResponse(BillingResponse.OK, testPurchases.toList())
    }

    companion object {
        /**
         * These purchases are shared by every client and kept for the life of the process.
         */
        private val testPurchases = mutableListOf<Purchase>()

        private val catalogue = Properties().apply { BillingClient::class.java.getResourceAsStream("catalogue.properties")!!.use { load(it) } }

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** For tests only: the store then owns [purchase]. */
        @JvmStatic
        fun addTestPurchase(purchase: Purchase) {
            testPurchases.add(purchase)
        }
    }
}
