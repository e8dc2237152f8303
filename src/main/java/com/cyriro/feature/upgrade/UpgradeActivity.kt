/*
 * Shows the paid-path choices as a swipeable pager of cards and sends purchases and restores to
 * IAPActivity. setupView wires the billing service and hides or shows buttons by the "mode" extra.
 * It then builds the pages from question metrics and starts loading question counts. Prices and
 * counts are posted on the event bus rather than passed to the pages. exitFlow decides where
 * leaving goes, and finish reports which cards were seen.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.clepbiology.R
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.BillingCallback
import com.cyriro.billing.BillingFactory
import com.cyriro.billing.BillingService
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.event.PaymentInfoEvent
import com.cyriro.event.QuestionCountEvent
import com.cyriro.extensions.startActivityForResultWithFadeIn
import com.cyriro.extensions.ActivityUtils
import com.cyriro.extensions.addOnPageSelectedListener
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.onboarding.OnboardingPagerAdapter
import com.cyriro.model.QuestionCounts
import com.cyriro.platform.CardScaleListener
import com.cyriro.platform.EventBusHelper
import kotlinx.android.synthetic.main.activity_upgrade.*
import timber.log.Timber

class UpgradeActivity : BaseActivity(), UpgradeHost {

    companion object Launcher {

        /**
         * The key "mode" must match the one the lazy mode property reads back.
         */
        fun createIntent(context: Context, mode: UpgradeMode): Intent {
            return Intent(context, UpgradeActivity::class.java).putExtra("mode", mode)
        }
    }
    // region Properties

    private lateinit var adapter: OnboardingPagerAdapter
    /**
     * Stays null when BillingFactory offers no service; setupView then leaves before setting a
     * listener.
     */
    private var purchaseManager: BillingService? = null

    /**
     * Unsynchronized lazy, read only from main-thread callbacks; the cast fails if the activity
     * was started without a "mode" extra.
     */
    private val mode: UpgradeMode by lazy(LazyThreadSafetyMode.NONE) { intent.extras.get("mode") as UpgradeMode }

    /**
     * Null until QuestionCache first emits; an error only logs, so it can stay null.
     */
    private var userProfile: QuestionCounts? = null

    /**
     * Ultimate is the first page added, so it counts as seen without a page-selected event.
     */
    private val viewedPaths = mutableSetOf(PaymentPath.Ultimate)

    // endregion

    // region Lifecycle

    private fun exitFlow() {
        when (mode) {
            UpgradeMode.ONBOARDING -> {
                // In onboarding, finish runs before the dashboard starts, and the finish override
                // tracks nothing in this mode.
                val intent = DashboardActivity.createIntent(this)
                ActivityUtils.clearTask(intent)
                finish()
                startActivity(intent)
            }
            // Going back ends in finish, so the viewed-paths analytics still fire.
            UpgradeMode.UPGRADE -> onBackPressed()
        }
    }

    // endregion

    // region Network

    private fun loadEntitlement() {
        // The subscription is tied to the lifecycle, so no emission arrives after the activity is
        // gone.
        QuestionCache.questionCounts
            .bindToLifecycle(this)
            .subscribe({ entitlement ->
                userProfile = entitlement
                EventBusHelper.post(QuestionCountEvent(entitlement))
            }, { Timber.e(it) })
    }

    // endregion

    override fun finish() {
        // Example: the user swipes from Ultimate to Free, so free=true, classic=false and
        // ultimate=true; this holds only in upgrade mode.
        if (mode == UpgradeMode.UPGRADE) {
            val viewedFree = viewedPaths.contains(PaymentPath.Free)
            val viewedClassic = viewedPaths.contains(PaymentPath.Classic)
            val viewedUltimate = viewedPaths.contains(PaymentPath.Ultimate)
            Timber.d("Upgrade viewed: free viewed? $viewedFree. classic viewed? $viewedClassic." +
                " ultimate viewed? $viewedUltimate")
            AnalyticsTracker.trackUpgradeScreenSeen(viewedFree, viewedClassic, viewedUltimate)
        }
        super.finish()
    }

    // region BaseActivity

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_upgrade, parent, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        buttonSkip.setOnClickListener {
            AnalyticsTracker.trackSkipChoosePath()
            exitFlow()
        }

        purchaseManager = BillingFactory.getBillingService(this)
        if (purchaseManager == null) {
            Toast.makeText(this, "Unknown installation source", Toast.LENGTH_SHORT).show()
            // Returning here skips the pager, the restore button and loadEntitlement; only the
            // skip listener was set.
            exitFlow()
            return
        }

        purchaseManager?.setListener(object : BillingCallback() {
            override fun onReady() {
                super.onReady()

                // Both SKUs are priced in one request, which is sent only once the service reports
                // ready.
                val purchases = listOf(BillingFactory.getClassicSku(this@UpgradeActivity),
                    BillingFactory.getPremiumSku(this@UpgradeActivity))
                purchaseManager?.loadPrices(purchases)
            }

            override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {
                super.onPricesLoaded(skuPriceMap)

                // The activity keeps no copy of the prices; they reach subscribers only through
                // this event.
                EventBusHelper.post(PaymentInfoEvent(skuPriceMap))
            }

        })

        when (mode) {
            UpgradeMode.ONBOARDING -> {
                // Onboarding
                buttonRestore.visibility = View.GONE
                buttonSkip.visibility = View.VISIBLE
                buttonClose.visibility = View.GONE
            }
            UpgradeMode.UPGRADE -> {
                // Upgrade
                buttonRestore.visibility = View.VISIBLE
                buttonSkip.visibility = View.GONE
                buttonClose.visibility = View.VISIBLE
            }
        }

        buttonRestore.setOnClickListener {
            // Restore shares request code 0 with purchases, so its result codes land in the
            // purchase branch of onActivityResult.
            val intent = IAPActivity.createIntent(this, mode, 1)
            startActivityForResultWithFadeIn(intent, 0)
        }

        QuestionMetricCache.loadAllMetrics()
            .bindToLifecycle(this)
            .subscribe({ metrics ->
                val paths = mutableListOf<PaymentPath>()

                // Page order is Ultimate, optional Classic, then Free. With no metric flagged
                // isClassic, or an empty map, there are two pages.
                paths.add(PaymentPath.Ultimate)
                if (metrics.values.any { it.isClassic }) {
                    paths.add(PaymentPath.Classic)
                }
                paths.add(PaymentPath.Free)

                // adapter is assigned only here, so choosePath before this emission throws for an
                // uninitialized lateinit.
                adapter = OnboardingPagerAdapter(this, supportFragmentManager, paths, mode)

                CardScaleListener(viewPager, adapter)

                // Covers every page (at most three), so no card is destroyed while swiping.
                viewPager.offscreenPageLimit = 3

                viewPager.adapter = adapter
                // Each page the user selects adds its path; the set keeps duplicates out.
                viewPager.addOnPageSelectedListener { position ->
                    viewedPaths.add(adapter.getPaymentPath(position))
                }

                pageIndicator.setViewPager(viewPager)

            }, { Timber.e(it) })

        buttonClose.setOnClickListener {
            onBackPressed()
        }
        buttonForce.visibility = View.GONE
        buttonForce.setOnClickListener {
            // The dialog position indexes the same list that fills the items, so the two must keep
            // the same order.
            val paths = listOf(PaymentPath.Ultimate, PaymentPath.Classic)
            MaterialDialog.Builder(this)
                .title("Choose path to force unlock")
                .items(paths)
                .itemsCallback { _, _, position, _ ->
                    val path = paths[position]
                    val sku = BillingFactory.getSkuForPath(this, path)
                    // This is started without a result, so onActivityResult never sees it.
                    val intent = IAPActivity.createIntent(this, mode, 2, sku)
                    startActivity(intent)
                }
                .show()
        }

        // Skipped when billing is unavailable, because of the early return.
        loadEntitlement()
    }

    // endregion

    // region UpgradeHost

    override fun questionCounts(): QuestionCounts? {
        return userProfile
    }

    override fun purchaseUltimate() {
        val intent = IAPActivity.createIntent(this, mode, 0, BillingFactory.getPremiumSku(this))
        startActivityForResultWithFadeIn(intent, 0)
    }

    override fun purchaseClassic() {
        val intent = IAPActivity.createIntent(this, mode, 0, BillingFactory.getClassicSku(this))
        startActivityForResultWithFadeIn(intent, 0)
    }

    override fun continueWithFree() {
        exitFlow()
    }

    override fun choosePath(path: PaymentPath) {
        // Needs the adapter from the metrics emission.
        val position = adapter.indexOfPath(path)
        viewPager.setCurrentItem(position, true)
    }

    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only code 10 (restored) leaves the flow; 11 and 12 keep the user here, and other codes
        // are ignored.
        when (requestCode) {
            0 -> { // Purchase
                when (resultCode) {
                    10 -> {
                        showToast("Purchases restored")
                        exitFlow()
                    }
                    11 -> showSnackbar("No purchases found")
                    12 -> showSnackbar("Your classic access has already been applied")
                }
            }
        }
    }
}
