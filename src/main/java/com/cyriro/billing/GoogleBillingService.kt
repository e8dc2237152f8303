/*
 * Adapts the Google Play Billing client to the app's BillingService interface. At construction a
 * purchase-update listener is installed on the client builder, and it receives the outcome of
 * every billing flow this instance launches. setListener starts the client connection, and onReady
 * arrives only after setup succeeds, so purchases, price loads and restores belong after that
 * point. Every request uses the in-app product type. When a user session and app id exist, a
 * successful purchase is also sent to the app's backend through migratePurchase before the
 * listener is told.
 */
package com.cyriro.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.cyriro.App
import com.cyriro.api.parse.MigratePurchaseRequest
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.Date
import java.util.HashMap

class GoogleBillingService(private val context: Context) : BillingService {

    private val billingClient: BillingClient
    private var listener: BillingListener? = null

    init {
        val signature = context.getString(R.string.signature)
        if (signature != null && signature.isEmpty()) {
            // An empty signature is currently not acted upon
        }
        val builder = BillingClient.newBuilder(context)
        builder.setListener { responseCode, purchases ->
            Timber.d("onPurchasesUpdated. Response code $responseCode")
            when (responseCode) {
                BillingClient.BillingResponse.OK -> {
                    // Only the first purchase in the list is reported; a null or empty list counts
                    // as a failed purchase.
                    val purchase = purchases?.firstOrNull()
                    if (purchase != null) {
                        // Sent in the background on the io scheduler, and its result is not
                        // awaited before the listener hears of the purchase.
                        migratePurchase(purchase)
                        listener?.onPurchased(purchase.sku, Date(purchase.purchaseTime))
                    } else {
                        listener?.onPurchaseFailed(null)
                    }
                }
                BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> {
                    // An item the user already owns leads to a history query, so the listener gets
                    // onPurchasesRestored instead of onPurchased.
                    restorePurchases()
                }
                else ->
                    listener?.onPurchaseFailed(null)
            }
        }
        billingClient = builder.build()
    }

    override fun setListener(listener: BillingListener) {
        this.listener = listener
        // The connection callback holds the listener given here, so a later setListener starts
        // another connection that reports to the new one.
        billingClient.startConnection(SetupListener(listener))
    }

    override fun purchase(sku: String) {
        // launchBillingFlow needs an Activity, so an instance built from any other context throws
        // on purchase.
        if (context !is Activity) {
            throw IllegalStateException("You cannot make a purchase with the passed context. It needs to be an activity")
        } else {
            val request = BillingFlowParams.newBuilder()
                    .setSku(sku)
                    .setType("inapp")
                    .build()
            billingClient.launchBillingFlow(context, request)
        }
    }

    override fun loadPrices(skus: List<String>) {
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType("inapp")
                .build()
        // The response code is not checked. Null details produce an empty map passed to
        // onPricesLoaded.
        billingClient.querySkuDetailsAsync(params) { responseCode, skuDetails ->
            val skuDetailsMap = HashMap<String, String>()
            skuDetails?.forEach {
                skuDetailsMap[it.sku] = it.price
            }
            listener?.onPricesLoaded(skuDetailsMap)
        }
    }

    override fun restorePurchases() {
        billingClient.queryPurchaseHistoryAsync("inapp") { responseCode, skuList ->
            Timber.d("onPurchaseHistoryResponse")
            // One sku per history record; a null list is reported as an empty restore.
            listener?.onPurchasesRestored(skuList?.map { it.sku } ?: emptyList())
        }
    }

    private fun migratePurchase(purchase: Purchase) {
        // If user is not logged in, theres nothing we can do
        val sessionToken = SessionManager.restoreCurrentUser()?.sessionToken
        val appId = App.instance.brandConfigHelper.appId
        // Without a logged-in session or an app id, the backend call is skipped and the purchase
        // is still reported.
        if (sessionToken != null && appId != null) {
            val request = MigratePurchaseRequest(appId, purchase.packageName, purchase.sku, purchase.purchaseToken)
            App.instance.parseCloud.migratePurchase(sessionToken, request)
                    .subscribeOn(Schedulers.io())
                    .subscribe()
        }
    }

    override fun notifyFulfillment(success: Boolean) {
        // Do nothing. Only on Amazon
    }

    /**
     * A nested class, not inner, so it reports only to the listener passed to it, not to the
     * service's current one.
     */
    class SetupListener(private val listener: BillingListener) : BillingClientStateListener {
        override fun onBillingSetupFinished(responseCode: Int) {
            Timber.d("onBillingSetupFinished $responseCode")
            // Setup codes other than OK produce no callback at all.
            if (responseCode == BillingClient.BillingResponse.OK) {
                listener.onReady()
            }
        }

        override fun onBillingServiceDisconnected() {
            listener.onDisconnected()
        }
    }
}
