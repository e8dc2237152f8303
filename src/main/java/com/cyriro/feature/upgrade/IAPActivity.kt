/*
 * Drives one store action for the current profile. setupView gets a billing service for this
 * install, shows a loading dialog whose dismissal finishes the activity, and registers a listener.
 * When the service reports ready, the "mode" extra chooses to buy, restore or complete a purchase.
 * Bought or completed purchases are recorded through PremiumManager and open the success screen. A
 * restore sets result code 10, 11 or 12 from the owned product ids, and failures or disconnects
 * finish the activity.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.BillingFactory
import com.cyriro.billing.BillingListener
import com.cyriro.billing.BillingService
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.dialog.DialogFactory
import com.cyriro.event.PlanChangedEvent
import com.cyriro.extensions.ActivityUtils
import com.cyriro.loading.LoadingDialog
import com.cyriro.platform.PremiumManager
import timber.log.Timber
import java.util.Date
import java.util.HashMap

class IAPActivity : BaseActivity() {

    /**
     * Created in setupView, with a dismiss listener that finishes the activity, so dismissing it
     * from any callback also ends the flow.
     */
    private var progressDialog: LoadingDialog? = null
    /**
     * Stays null when the factory has no service for this install, and then setupView finishes at
     * once.
     */
    private var billingHelper: BillingService? = null

    /**
     * Dismisses the loading dialog before the activity closes, then plays a fade-out transition.
     */
    override fun finish() {
        progressDialog?.dismiss()
        super.finish()
        overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_iap, parent, false)
    }

    override fun setupView(mainView: View, savedInstanceState: Bundle?) {
        billingHelper = BillingFactory.getBillingService(this)
        // Returning here skips creating the dialog and the listener, so no store call is ever
        // made.
        if (billingHelper == null) {
            Toast.makeText(this, "Unknown installation source", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Shown before the store answers, which may answer at once: the answer then dismisses it
        progressDialog = DialogFactory.showLoadingDialog(this)
        progressDialog?.setOnDismissListener {
            finish()
        }
        // Nothing else starts the store flow: every step below runs from these callbacks,
        // beginning with onReady.
        billingHelper?.setListener(object : BillingListener {

            override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {

            }

            // Reports fulfillment to the service before recording, and completePurchase then opens
            // the success screen, which finishes this activity.
            override fun onPurchased(productId: String, date: Date) {
                Timber.d("onPurchased")
                billingHelper?.notifyFulfillment(true)
                completePurchase(productId, Date())
            }


            override fun onPurchaseFailed(cause: Throwable?) {
                onConnectionError(cause)
            }


            override fun onRestoreFailed(cause: Throwable?) {
                onConnectionError(cause)
            }

            override fun onPricesFailed(cause: Throwable?) {

            }

            // Passes a null cause, so onConnectionError finishes without showing a toast.
            override fun onDisconnected() {
                onConnectionError(null)
            }

            // Any of the premium, premium-offer or bridge skus counts as bridge and is recorded
            // under the premium sku with tier ULTIMATE, as not new. Bridge takes priority over
            // classic. Example: ids holding only the classic sku give hasBridge false and
            // hasClassic true, so the result is 12.
            override fun onPurchasesRestored(productIds: List<String>) {
                Timber.d("onOwnedSkus")
                progressDialog?.dismiss()
                val hasBridge = productIds.contains(BillingFactory.getPremiumSku(this@IAPActivity)) ||
                      productIds.contains(BillingFactory.getPremiumOfferSku(this@IAPActivity)) ||
                      productIds.contains(BillingFactory.getBridgeSku(this@IAPActivity))
                val hasClassic = productIds.contains(BillingFactory
                        .getClassicSku(this@IAPActivity))
                if (hasBridge) {
                    recordPurchase(BillingFactory.getPremiumSku(this@IAPActivity), PremiumStatus.ULTIMATE, false, Date())
                    setResult(10)
                    openSuccessScreen(false)
                    finish()
                } else if (hasClassic) {
                    setResult(12)
                    finish()
                } else {
                    setResult(11)
                    finish()
                }
            }

            // A mode other than 0, 1 or 2 matches no branch, so the dialog stays up and nothing
            // else happens.
            override fun onReady() {
                Timber.d("onReady with mode ${getMode()}")
                // 0: purchase the sku, 1: restore purchases, 2: complete a purchase of the sku
                when (getMode()) {
                    0 -> billingHelper?.purchase(getSku())
                    1 -> billingHelper?.restorePurchases()
                    2 -> {
                        // Mode 2 makes no store call and records the sku at once with today's
                        // date.
                        completePurchase(getSku(), Date())
                    }
                }
            }
        })
    }

    /**
     * A non-null cause shows a toast before finishing, while a null cause finishes silently.
     */
    private fun onConnectionError(cause: Throwable?) {
        Timber.e(cause)
        if (cause != null) {
            showToast("Unable to connect to the store", Toast.LENGTH_LONG)
        }
        finish()
    }

    /**
     * The bridge sku is tracked as its own event, with a downgrade event added when the profile's
     * license expiration date has already passed. Other skus are tracked with the upgrade mode and
     * tier. The purchase event is sent only for new purchases.
     */
    private fun recordPurchase(productId: String, tier: PremiumStatus, newPurchase: Boolean, purchaseDate: Date) {
        if (productId == BillingFactory.getBridgeSku(this)) {
            AnalyticsTracker.trackUpgradeBridge()
            val existingExpiration = currentProfile.licenseExpirationDate
            if (existingExpiration != null && existingExpiration.before(Date())) {
                AnalyticsTracker.trackUpgradeDowngradeFlow()
            }
        } else {
            AnalyticsTracker.trackUpgradePurchase(getUpgradeMode(), tier)
        }
        PremiumManager.recordPurchase(this, currentProfile, productId, tier, newPurchase, purchaseDate)
        if (newPurchase) {
            AnalyticsTracker.trackPurchase(tier)
        }
    }

    /**
     * Posts PlanChangedEvent so subscribers can react before the success screen opens on a cleared
     * task.
     */
    private fun openSuccessScreen(newPurchase: Boolean) {
        org.greenrobot.eventbus.EventBus.getDefault().post(PlanChangedEvent())
        val successIntent = UpgradeSuccessActivity.createIntent(this, newPurchase)
        ActivityUtils.clearTask(successIntent)
        startActivity(successIntent)
        finish()
    }

    /**
     * Looks up the tier for the sku and records the purchase as new, with newPurchase true.
     */
    private fun completePurchase(sku: String, date: Date) {
        val tier = BillingFactory.getTier(this, sku)
        AnalyticsTracker.trackPurchase(tier)
        recordPurchase(sku, tier, true, date)
        openSuccessScreen(true)
    }

    /**
     * Read on first use from the intent extras, so each extra must have been put there by
     * createIntent, or the null assertion or the cast throws.
     */
    private val upgradeModeLazy = lazy(LazyThreadSafetyMode.NONE) { intent.extras!!["upgradeMode"] }

    private fun getUpgradeMode(): UpgradeMode {
        return upgradeModeLazy.value as UpgradeMode
    }

    private val modeLazy = lazy(LazyThreadSafetyMode.NONE) { intent.extras!!["mode"] }

    private val skuLazy = lazy(LazyThreadSafetyMode.NONE) { intent.extras!!["sku"] }

    private fun getMode(): Int = modeLazy.value as Int

    /**
     * Called only for modes 0 and 2.
     */
    private fun getSku(): String = skuLazy.value as String

    companion object {
        /**
         * Only mode 0 rejects a null sku. For other modes the sku extra may be stored as null.
         */
        fun createIntent(context: Context, upgradeMode: UpgradeMode, mode: Int, sku:
                String? = null): Intent {
            return Intent(context, IAPActivity::class.java)
                    .putExtra("mode", mode)
                    .putExtra("upgradeMode", upgradeMode)
                    .also {
                        // the purchase mode needs a sku to buy
                        if (mode == 0 && sku == null)
                            throw IllegalStateException("You must pass a sku")
                        it.putExtra("sku", sku)
                    }
        }

    }

}
