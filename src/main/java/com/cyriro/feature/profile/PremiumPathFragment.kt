/*
 * Shows a bottom sheet describing one payment path, the tier a user is on or can buy. It styles
 * the sheet for that path, lists the path's perks and shows how many questions the path unlocks.
 * The path and the upgrade mode come from fragment arguments, which only `newInstance` writes. The
 * views are configured first in `onViewCreated`, then the live question counts are subscribed so
 * they can fill `textQuestions`. The purchase button opens the upgrade screen, the manage button
 * opens the subscription page, and both then close the sheet.
 */
package com.cyriro.feature.profile

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.cyriro.base.BaseBottomSheet
import com.cyriro.clepbiology.R
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.feature.upgrade.PerkAdapter
import com.cyriro.feature.upgrade.PaymentPath
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.platform.CustomTabsLauncher
import com.cyriro.platform.PremiumManager
import com.cyriro.cache.QuestionCache
import kotlinx.android.synthetic.main.bottom_sheet_dialog_fragment_premium_path.*
import timber.log.Timber
import java.text.DecimalFormat
import kotlin.LazyThreadSafetyMode.NONE

class PremiumPathFragment : BaseBottomSheet() {

    /**
     * Both values are read lazily from the arguments written by `newInstance`. `arguments!!` and
     * the casts throw if the fragment was built any other way. `lazy(NONE)` skips synchronization,
     * so both must be read from one thread.
     */
    private val mode: UpgradeMode by lazy(NONE) { arguments!!["mode"] as UpgradeMode }
    private val premiumPath: PaymentPath by lazy(NONE) { arguments!!["path"] as PaymentPath }

    private fun displayQuestionCount(count: Int) {
        // The pattern groups thousands, so 12345 becomes "12,345". The separator follows the
        // default locale.
        val format = DecimalFormat("#,###")

        textQuestions.text = format.format(count)
    }

    private fun observeQuestionCount() {
        // Each emission of the counts is turned into one total. The subscription is tied to this
        // fragment through `bindToLifecycle`.
        QuestionCache.questionCounts
                .bindToLifecycle(this)
                .subscribe({
                    // The tiers add up. Ultimate and Subscription show ultimate + classic + free,
                    // so 500 + 300 + 100 gives 900. Classic shows 300 + 100 = 400, and Free shows
                    // 100. Any other path leaves the text unchanged.
                    when (premiumPath) {
                        PaymentPath.Ultimate, PaymentPath.Subscription -> {
                            displayQuestionCount(it.ultimate + it.classic + it.free)
                        }
                        PaymentPath.Classic -> {
                            displayQuestionCount(it.classic + it.free)
                        }
                        PaymentPath.Free -> {
                            displayQuestionCount(it.free)
                        }
                        else -> {}
                    }
                }) {
                    // Errors are only logged, and the question count keeps whatever it last
                    // showed.
                    Timber.e(it)
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_dialog_fragment_premium_path, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter receives the path and the mode, then the path's own feature list as its
        // items.
        val perkAdapter = PerkAdapter(premiumPath, mode).apply {
            // fill the adapter with the features of this path
            set(premiumPath.features)
        }

        list.apply {
            adapter = perkAdapter
        }

        textType.apply {
            text = premiumPath.name
        }

        // Subscription and Ultimate look the same. The only difference is that Subscription swaps
        // the purchase button for the manage-subscription button. Only Classic makes the upsell
        // text visible.
        when (premiumPath) {
            PaymentPath.Subscription -> {
                textAccess.text = "Unlimited Access"
                imageMedal.setImageResource(R.drawable.trophy)
                banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.blue))
                buttonPurchase.visibility = View.GONE
                buttonManageSubscription.visibility = View.VISIBLE
            }
            PaymentPath.Ultimate -> {
                textAccess.text = "Unlimited Access"
                imageMedal.setImageResource(R.drawable.trophy)
                banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.blue))
                buttonPurchase.visibility = View.GONE
                buttonManageSubscription.visibility = View.GONE
            }
            PaymentPath.Classic -> {
                textAccess.text = "2-Month Access Pass"
                imageMedal.setImageResource(R.drawable.medal_silver)
                banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.booger))

                textUpsell.apply {
                    visibility = View.VISIBLE
                    val builder = SpannableStringBuilder()
                    builder.append("Unlock ")
                    // The span offsets are computed as text is appended. "Unlock " is 7
                    // characters, so the first bold span covers 7 to 24 ("unlimited access "). The
                    // second covers 38 to 47 ("questions"). INCLUSIVE_EXCLUSIVE would bold text
                    // inserted at a span's start but not at its end.
                    val boldStart = builder.length
                    builder.append("unlimited access ")
                    builder.setSpan(StyleSpan(Typeface.BOLD), boldStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    builder.append("and\neven more ")
                    val secondBoldStart = builder.length
                    builder.append("questions")
                    builder.setSpan(StyleSpan(Typeface.BOLD), secondBoldStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    // The result is copied into an immutable `SpannedString` before it is shown.
                    text = SpannedString(builder)
                }

                buttonPurchase.apply {
                    text = "Discover Ultimate"
                }
                buttonManageSubscription.visibility = View.GONE
            }
            PaymentPath.Free -> {
                // Free hides the access line entirely and recolors the title instead of showing an
                // access label.
                textAccess.visibility = View.GONE
                textType.setTextColor(ContextCompat.getColor(requireContext(), R.color.slate))
                imageMedal.setImageResource(R.drawable.medal)
                banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_grey))

                buttonPurchase.apply {
                    text = "Explore Premium Plans"
                }
                buttonManageSubscription.visibility = View.GONE
            }
            else -> {}
        }

        buttonPurchase.setOnClickListener {
            // The upgrade intent is built from the host activity's current profile. The sheet is
            // dismissed only after the activity is started.
            val intent = PremiumManager.createUpgradeIntent(requireContext(), baseActivity.currentProfile)
            startActivity(intent)

            dismiss()
        }
        buttonManageSubscription.setOnClickListener {
            CustomTabsLauncher(it.context).openSubscriptions()

            dismiss()
        }

        // This is called last, once every view is configured, because the callback writes into
        // `textQuestions`.
        observeQuestionCount()
    }

    companion object {
        /**
         * Both values are stored as Serializable under the keys "path" and "mode", which the lazy
         * properties read back.
         */
        fun newInstance(premiumPath: PaymentPath, mode: UpgradeMode): PremiumPathFragment {
            val args = Bundle()
            args.putSerializable("path", premiumPath)
            args.putSerializable("mode", mode)

            val fragment = PremiumPathFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
