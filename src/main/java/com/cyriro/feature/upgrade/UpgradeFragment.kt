/*
 * Renders one upgrade tier card (Ultimate, Classic or Free) from its bundle arguments, setting
 * texts, colors and buttons by tier and by the user's current premium status. Button clicks are
 * forwarded to a host found in onAttach: purchase, continue with free, or choosing this card's
 * path. The fragment registers on the event bus in onViewCreated and unregisters in onDestroyView,
 * so price and question count events update the views only while they exist. Question counts add
 * up, so each tier's total includes the tiers below it.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.cyriro.clepbiology.R
import com.cyriro.base.BaseFragment
import com.cyriro.billing.BillingFactory
import com.cyriro.billing.PremiumStatus
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.event.PaymentInfoEvent
import com.cyriro.event.QuestionCountEvent
import com.cyriro.model.QuestionCounts
import com.cyriro.platform.EventBusHelper
import com.cyriro.platform.PremiumManager
import kotlinx.android.synthetic.main.fragment_premium_path.*
import org.greenrobot.eventbus.Subscribe
import java.text.DecimalFormat

/**
 * Fragment showing a single [PaymentPath]. Provides logic for continue with free and purchasing
 * based on the Fragment's path.
 */
class UpgradeFragment : BaseFragment() {

    /**
     * Both values are read lazily from the bundle written by newInstance, so a fragment created
     * any other way throws on first access.
     */
    val premiumPath: PaymentPath by lazy(LazyThreadSafetyMode.NONE) { arguments!!.get("path") as PaymentPath }
    val mode: UpgradeMode by lazy(LazyThreadSafetyMode.NONE) { arguments!!.get("upgradeMode") as UpgradeMode }

    /**
     * Assigned in onAttach; any click handler run before attach would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var host: UpgradeHost

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that is a host wins over the activity context, so a nested card
        // reports to its containing fragment.
        if (parentFragment != null && parentFragment is UpgradeHost) {
            host = parentFragment as UpgradeHost
        } else if (this.context is UpgradeHost) {
            host = this.context as UpgradeHost
        } else {
            throw IllegalStateException("${UpgradeFragment::class.java.simpleName} must be attached to a " +
                    "parent that implements the class passed in onAttach")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.fragment_premium_path, container, false)

    override fun onDestroyView() {
        // Unregistering before super stops events from reaching synthetic view references after
        // the views are torn down.
        EventBusHelper.unregister(this)
        super.onDestroyView()
    }

    @Suppress("unused")
    @Subscribe
    fun onEvent(event: PaymentInfoEvent) = when (premiumPath) {
        PaymentPath.Ultimate -> {
            // Prices are looked up by this card's SKU, and a missing key gives null as the text.
            // Free and Subscription cards ignore price events.
            val ultimatePrice = event.prices[BillingFactory.getPremiumSku(baseActivity)]
            textPayment.text = ultimatePrice
        }
        PaymentPath.Classic -> {
            val mediumPrice = event.prices[BillingFactory.getClassicSku(baseActivity)]
            textPayment.text = mediumPrice
        }
        else -> {
            // don't care about other price changes
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root.scaleX = 0.9f
        root.scaleY = 0.9f

        // Reserves room for elevation up to eight times the card's resting value.
        root.maxCardElevation = root.cardElevation * 8

        val adapter = PerkAdapter(premiumPath, mode)
        adapter.set(premiumPath.features)
        list.adapter = adapter

        textType.text = premiumPath.name

        // Status decides whether a card shows a continue button instead of purchase. The Ultimate
        // card does this for ULTIMATE or SUBSCRIPTION owners, the Classic card for CLASSIC, and
        // the Free card for FREE.
        val status = PremiumManager.premiumStatus()

        when (premiumPath) {
            PaymentPath.Ultimate -> {
                textAccess.text = "Unlimited Access"
                buttonPurchase.text = "Upgrade to Ultimate"

                textLearnWith.text = "Pass With"
                imageMedal.setImageResource(R.drawable.trophy)

                val blue = ContextCompat.getColor(baseActivity, R.color.blue)
                banner.setBackgroundColor(blue)

                rootBestValue.visibility = View.VISIBLE

                if (status == PremiumStatus.ULTIMATE || status == PremiumStatus.SUBSCRIPTION) {
                    showContinueButton(premiumPath)
                }
            }
            PaymentPath.Classic -> {
                textAccess.text = "2-Month Access Pass"
                buttonPurchase.text = "Upgrade to Classic"

                textLearnWith.text = "Learn With"
                com.commit451.easel.Easel.tint(buttonPurchase, ContextCompat.getColor(baseActivity, R.color.booger))

                imageMedal.setImageResource(R.drawable.medal_silver)
                banner.setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.booger))

                if (status == PremiumStatus.CLASSIC) {
                    showContinueButton(premiumPath)
                }
            }
            PaymentPath.Free -> {
                textLearnWith.text = "Study for"

                textAccess.visibility = View.GONE
                rootPayment.visibility = View.GONE
                buttonPurchase.visibility = View.GONE

                val slate = ContextCompat.getColor(baseActivity, R.color.slate)
                textType.setTextColor(slate)
                textLearnWith.setTextColor(slate)

                imageMedal.setImageResource(R.drawable.medal)

                val gray = ContextCompat.getColor(baseActivity, R.color.card_grey)
                banner.setBackgroundColor(gray)

                // The Free card only reveals the continue button with its layout text, because its
                // purchase and payment views were already hidden above.
                if (status == PremiumStatus.FREE) {
                    buttonContinue.visibility = View.VISIBLE
                }
            }
            else -> throw IllegalArgumentException("The app doesn't support the Subscription upgrade path.")
        }

        buttonPurchase.setOnClickListener {
            when (premiumPath) {
                PaymentPath.Ultimate -> host.purchaseUltimate()
                PaymentPath.Classic -> host.purchaseClassic()
                else -> {
                    // nothing to do
                }
            }
        }
        buttonContinue.setOnClickListener {
            host.continueWithFree()
            AnalyticsTracker.trackUpgradeContinueFree(mode)
        }
        root.setOnClickListener { host.choosePath(premiumPath) }

        // Registration comes after every view is set up, so subscriber callbacks find bound views.
        EventBusHelper.register(this)

        // Counts the host already holds are shown at once, and later changes arrive as
        // QuestionCountEvent. A null result leaves textQuestions at its layout value.
        host.questionCounts()?.let {
            updateQuestionCount(it)
        }
    }

    private fun showContinueButton(path: PaymentPath) {
        buttonContinue.visibility = View.VISIBLE
        buttonContinue.text = "Continue with ${path.name}"

        buttonPurchase.visibility = View.GONE
        rootPayment.visibility = View.GONE
    }

    @Suppress("unused")
    @Subscribe
    fun onEvent(event: QuestionCountEvent) {
        updateQuestionCount(event.counts)
    }

    /**
     * Example: with ultimate=300, classic=200 and free=100, Ultimate and Subscription show 600,
     * Classic shows 300 and Free shows 100.
     */
    private fun updateQuestionCount(counts: QuestionCounts) = when (premiumPath) {
        PaymentPath.Ultimate, PaymentPath.Subscription -> {
            showQuestionCount(counts.ultimate + counts.classic + counts.free)
        }
        PaymentPath.Classic -> {
            showQuestionCount(counts.classic + counts.free)
        }
        PaymentPath.Free -> {
            showQuestionCount(counts.free)
        }
    }

    private fun showQuestionCount(count: Int) {
        // Groups thousands by the default locale, so 1234 shows as "1,234" in an English locale.
        val formatter = DecimalFormat("#,###")
        textQuestions.text = formatter.format(count)
    }

    /**
     * Nullable because the synthetic lookup goes through the fragment's view.
     */
    val rootCard: CardView? get() = root

    companion object Factory {
        /**
         * Stores path and mode as Serializable under the exact keys the lazy properties read.
         */
        fun newInstance(premiumPath: PaymentPath, mode: UpgradeMode) = UpgradeFragment().apply {
            arguments = Bundle().apply {
                putSerializable("path", premiumPath)
                putSerializable("upgradeMode", mode)
            }
        }
    }
}
