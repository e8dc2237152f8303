/*
 * Shows a tappable banner that opens the upgrade screen. Its title, colour and visibility are
 * chosen once in init from the brand config and the user's premium status. While attached to a
 * window it listens on the event bus, and it hides itself for good when a plan or subscription
 * change is posted.
 */
package com.cyriro.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cyriro.App
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.cache.SessionManager
import com.cyriro.event.PlanChangedEvent
import com.cyriro.event.SubscriptionChangedEvent
import com.cyriro.platform.DateUtils
import com.cyriro.platform.EventBusHelper
import com.cyriro.platform.PremiumManager
import org.greenrobot.eventbus.Subscribe
import java.util.Date

class UpgradeBannerView : FrameLayout {

    // The banner's coloured background
    val backgroundView: FrameLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<FrameLayout>(R.id.background) }
    /**
     * Both lazy lookups are cached on first access, so they must not be read before init inflates
     * the layout. NONE skips locking, so they should only be read from one thread.
     */
    val textTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.textTitle) }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // In the layout editor nothing is inflated, and App, SessionManager and PremiumManager are
        // never touched.
        if (!isInEditMode) {
            View.inflate(context, R.layout.view_upgrade_banner, this)

            val brandConfigHelper = App.getInstance().brandConfigHelper
            textTitle.text = if (brandConfigHelper.hasPremium()) {
                context.getString(R.string.unlock_all_premium_features)
            } else {
                context.getString(R.string.go_premium_and_pass_your_exam)
            }

            setOnClickListener {
                // The metadata is read when the banner is tapped rather than when it is built, so
                // the intent carries the user data as it is at that moment.
                context.startActivity(PremiumManager.createUpgradeIntent(context, SessionManager.getUserAppMetadata()))
            }

            // ULTIMATE and SUBSCRIPTION hide the banner and CLASSIC decides by expiry. Any other
            // status keeps it visible with the title chosen above.
            when (PremiumManager.premiumStatus()) {
                PremiumStatus.ULTIMATE,
                PremiumStatus.SUBSCRIPTION -> {
                    visibility = View.GONE
                }
                PremiumStatus.CLASSIC -> {
                    // Offer the upgrade when the license expires within a week
                    val customerInfo = SessionManager.getUserAppMetadata()
                    val expirationDate = customerInfo?.licenseExpirationDate
                    // Missing metadata or a missing expiration date hides the banner. Otherwise a
                    // daysBetween result of 7 or less, including any negative value, shows it in
                    // orange with the Ultimate title, and a result of 8 hides it.
                    visibility = if (expirationDate != null &&
                            DateUtils.daysBetween(expirationDate, Date()) <= 7) {
                        backgroundView.setBackgroundColor(ContextCompat.getColor(context, R.color.orange))
                        textTitle.text = "Go Ultimate for Unlimited Access"
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
                else -> {}
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is tied to attachment and undone in onDetachedFromWindow, so events reach
        // only attached banners.
        EventBusHelper.register(this)

    }

    override fun onDetachedFromWindow() {
        EventBusHelper.unregister(this)
        super.onDetachedFromWindow()
    }

    /**
     * With no thread mode given, greenrobot EventBus runs this on the posting thread. Nothing in
     * this class makes the banner visible again afterwards.
     */
    @Subscribe
    fun onEvent(event: PlanChangedEvent) {
        // Plan changed, hide the banner
        visibility = View.GONE
    }

    @Subscribe
    fun onEvent(event: SubscriptionChangedEvent) {
        visibility = View.GONE
    }
}
