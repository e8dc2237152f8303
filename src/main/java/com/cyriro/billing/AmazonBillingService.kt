/*
 * Adapts Amazon's in-app purchasing service to the app's BillingService interface. Requests go out
 * through static PurchasingService calls, and their answers come back asynchronously to the inner
 * listener registered at construction, which turns them into BillingListener callbacks. The fields
 * carry state from a request to its answer: the sku being bought, the skus whose prices were asked
 * for, and the latest successful receipt that notifyFulfillment reports on. Responses go to
 * whichever BillingListener is current when they arrive, so set one before making requests.
 */
package com.cyriro.billing

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserDataResponse
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class AmazonBillingService(context: Context) : BillingService {

    /**
     * Created once and registered in init, so every response for this instance arrives through it.
     */
    private val purchasingListener: PurchasingListener = PurchasingListenerImpl()
    private var listener: BillingListener? = null
    // Sku of the purchase currently in progress
    private var sku: String? = null
    /**
     * Kept so the product response is narrowed to exactly the requested skus; while null, the
     * response loop sees an empty set.
     */
    private var skus: Set<String>? = null
    /**
     * Overwritten by each successful purchase and read by notifyFulfillment, so fulfillment always
     * refers to the most recent one.
     */
    private var receipt: Receipt? = null

    init {
        // The application context is registered, not the context passed in, so the service does
        // not hold onto a shorter-lived context.
        PurchasingService.registerListener(context.applicationContext, purchasingListener)
    }

    override fun setListener(listener: BillingListener) {
        this.listener = listener
        // Readiness is reported at once, because this class has no connection step to wait for.
        listener.onReady()
    }

    override fun purchase(sku: String) {
        // Stored before the request because the purchase response reads it to name the product; a
        // second purchase started before the first answers replaces it.
        this.sku = sku
        PurchasingService.purchase(sku)
    }

    override fun loadPrices(skus: List<String>) {
        // Copied into a set, so duplicate skus collapse to one entry.
        this.skus = HashSet(skus)
        PurchasingService.getProductData(this.skus)
    }

    override fun restorePurchases() {
        // Passing true asks for the full purchase history, not only the changes since the previous
        // call.
        PurchasingService.getPurchaseUpdates(true)
    }

    override fun notifyFulfillment(success: Boolean) {
        val status = if (success) {
            FulfillmentResult.FULFILLED
        } else {
            FulfillmentResult.UNAVAILABLE
        }
        // Expects a receipt from a successful purchase earlier in this instance's life. FULFILLED
        // is sent on success and UNAVAILABLE otherwise.
        PurchasingService.notifyFulfillment(receipt!!.receiptId, status)
    }

    private inner class PurchasingListenerImpl : PurchasingListener {
        override fun onUserDataResponse(userDataResponse: UserDataResponse) {
            Timber.d("onUserDataResponse")
        }

        override fun onProductDataResponse(productDataResponse: ProductDataResponse) {
            if (productDataResponse.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                val productData = productDataResponse.productData
                val realPrices = HashMap<String, String>()
                // Only requested skus that the store returned are included. For example,
                // requesting {a, b} when the product data holds only a gives {a: price}.
                for (sku in skus ?: emptySet<String>()) {
                    productData[sku]?.let {
                        realPrices[sku] = it.price
                    }
                }
                listener?.onPricesLoaded(realPrices)
            } else {
                listener?.onPricesFailed(null)
            }
        }

        override fun onPurchaseResponse(response: PurchaseResponse) {
            when (response.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                    receipt = response.receipt
                    // The purchase date comes from the receipt. The sku is cleared only on
                    // success.
                    listener?.onPurchased(sku!!, response.receipt.purchaseDate)
                    sku = null
                }
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                    Timber.d("onPurchaseResponse: already purchased")
                    // An already-owned product is reported as a restore of just that one sku
                    // rather than as a new purchase.
                    val skus = ArrayList<String>()
                    skus.add(sku!!)
                    listener?.onPurchasesRestored(skus)
                }
                PurchaseResponse.RequestStatus.FAILED,
                PurchaseResponse.RequestStatus.NOT_SUPPORTED ->
                    listener?.onPurchaseFailed(null)
                PurchaseResponse.RequestStatus.INVALID_SKU ->
                    listener?.onPurchaseFailed(null)
            }
        }

        override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
            when (response.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    val skus = ArrayList<String>()
                    for (receipt in response.receipts) {
                        // One entry per returned receipt, in response order.
                        skus.add(receipt.sku)
                    }
                    listener!!.onPurchasesRestored(skus)
                }
                PurchaseUpdatesResponse.RequestStatus.FAILED,
                PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED -> {
                    Timber.d("onProductDataResponse: failed, should retry request")
                    listener?.onRestoreFailed(null)
                }
            }
        }
    }
}
