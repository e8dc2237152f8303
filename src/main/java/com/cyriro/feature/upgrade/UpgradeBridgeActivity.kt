/*
 * Offers one bridge SKU on a single screen: it shows the Ultimate perk list, the formatted
 * question count and the bridge price fetched from billing. The upgrade button opens IAPActivity
 * for that SKU without waiting for a result. Close and system back both go through exitFlow, which
 * sends onboarding users to the dashboard and simply finishes in upgrade mode.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cyriro.clepbiology.R
import com.cyriro.base.BaseActivity
import com.cyriro.billing.BillingCallback
import com.cyriro.billing.BillingFactory
import com.cyriro.billing.BillingService
import com.cyriro.cache.QuestionCache
import com.cyriro.extensions.ActivityUtils
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.feature.dashboard.DashboardActivity
import kotlinx.android.synthetic.main.activity_upgrade_bridge.*
import timber.log.Timber
import java.text.DecimalFormat

class UpgradeBridgeActivity : BaseActivity() {

    companion object Launcher {

        fun createIntent(context: Context, mode: UpgradeMode): Intent {
            return Intent(context, UpgradeBridgeActivity::class.java).putExtra("mode", mode)
        }
    }

    // region Properties

    private var purchaseManager: BillingService? = null

    /**
     * The cast fails if the "mode" extra is missing.
     */
    private val mode: UpgradeMode by lazy(LazyThreadSafetyMode.NONE) { intent.extras.get("mode") as UpgradeMode }

    /**
     * Resolved on first use, in onReady or in the upgrade click.
     */
    private val sku by lazy { BillingFactory.getBridgeSku(this) }

    // endregion

    // region Lifecycle

    private fun exitFlow() {
        when (mode) {
            UpgradeMode.ONBOARDING -> {
                val intent = DashboardActivity.createIntent(this)
                ActivityUtils.clearTask(intent)
                finish()
                startActivity(intent)
            }
            // Calls finish directly, because onBackPressed is overridden to call exitFlow and
            // would loop.
            UpgradeMode.UPGRADE -> finish()
        }
    }

    // endregion

    // region Network

    private fun loadEntitlement() {
        QuestionCache.questionCounts
            .bindToLifecycle(this)
            .subscribe({ entitlement ->
                showQuestionCount(entitlement.questionCount)
            }, { Timber.e(it) })
    }

    // endregion

    override fun onBackPressed() {
        // System back goes through exitFlow, so onboarding users land on the dashboard instead of
        // returning.
        exitFlow()
    }

    private fun showQuestionCount(count: Int) {
        // Groups thousands, e.g. 12345 becomes "12,345", with the separator taken from the default
        // locale.
        val formatter = DecimalFormat("#,###")
        textQuestions.text = formatter.format(count)
    }

    // region BaseActivity

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_upgrade_bridge, parent, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        purchaseManager = BillingFactory.getBillingService(this)
        if (purchaseManager == null) {
            Toast.makeText(this, "Unknown installation source", Toast.LENGTH_SHORT).show()
            // Calls finish rather than exitFlow, so onboarding mode does not open the dashboard
            // here.
            finish()
            return
        }

        purchaseManager?.setListener(object : BillingCallback() {
            override fun onReady() {
                super.onReady()

                val purchases = listOf(sku)
                purchaseManager?.loadPrices(purchases)
            }

            override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {
                super.onPricesLoaded(skuPriceMap)

                // When the map lacks the bridge SKU, the lookup is null and the text shows
                // nothing.
                textPayment.text = skuPriceMap[sku]
            }

        })

        buttonClose.setOnClickListener {
            onBackPressed()
        }

        // Always lists Ultimate features in upgrade mode, whatever the mode extra says.
        val perkAdapter = PerkAdapter(PaymentPath.Ultimate, UpgradeMode.UPGRADE)
        perkAdapter.set(PaymentPath.Ultimate.features)
        list.adapter = perkAdapter

        buttonUpgrade.setOnClickListener {
            // Always passes UPGRADE and uses startActivity, so no purchase result returns here.
            val intent = IAPActivity.createIntent(this, UpgradeMode.UPGRADE, 0, sku)
            startActivity(intent)
        }

        loadEntitlement()
    }

    // endregion
}
