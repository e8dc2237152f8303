/*
 * Works out the user's premium tier on each read from the cached subscriptions and the purchase
 * fields of the app metadata. It also records new purchases into those fields. statusOf is the
 * single rule behind the status properties, hasPremiumAccess and createUpgradeIntent, so a change
 * there changes all of them.
 */
package com.cyriro.platform

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cyriro.billing.BillingFactory
import com.cyriro.billing.PremiumStatus
import com.cyriro.cache.SessionManager
import com.cyriro.cache.Subscription
import com.cyriro.cache.SubscriptionCache
import com.cyriro.cache.UserAppMetadata
import com.cyriro.feature.upgrade.UpgradeActivity
import com.cyriro.feature.upgrade.UpgradeBridgeActivity
import com.cyriro.feature.upgrade.UpgradeMode
import java.util.Calendar
import java.util.Date

/**
 * The user's access, from the purchases recorded in their app metadata and their subscriptions.
 */
object PremiumManager {

    /**
     * Recomputed on each access from the metadata that SessionManager returns.
     */
    val status: PremiumStatus
        get() = statusOf(SessionManager.getUserAppMetadata())
    /**
     * Both premiumStatus forms return the same value as status.
     */
    val premiumStatus get() = status
    fun premiumStatus() = status

    /**
     * Opens the upgrade screens: the bridge to Ultimate for Classic users, else the choice of plans.
     */
    fun createUpgradeIntent(context: Context, profile: UserAppMetadata?, mode: UpgradeMode = UpgradeMode.UPGRADE): Intent {
        // Only a current Classic tier leads to the bridge screen. Free, Ultimate and subscription
        // users get the plan choice.
        return if (statusOf(profile) == PremiumStatus.CLASSIC) UpgradeBridgeActivity.createIntent(context, mode)
        else UpgradeActivity.createIntent(context, mode)
    }

    fun hasPremiumAccess(profile: UserAppMetadata?) = statusOf(profile) != PremiumStatus.FREE

    /**
     * The subscription that is active now, if any.
     */
    fun subscription(): Subscription? {
        // A subscription counts only when its expiry is after this moment, and one with no expiry
        // date is skipped. The first match in the cache's order is returned.
        val now = Date()
        return SubscriptionCache.getSubscriptions().firstOrNull { it.expiresAt?.after(now) == true }
    }

    /**
     * Records a purchase of [tier] in [profile] and saves it. Classic access lasts two months from the purchase.
     */
    fun recordPurchase(context: Activity, profile: UserAppMetadata, productId: String, tier: PremiumStatus,
                       newPurchase: Boolean, purchaseDate: Date) {
        when (tier) {
            PremiumStatus.CLASSIC -> {
                profile.classicPurchaseDate = purchaseDate
                profile.isDidPurchaseClassic = true
                // Calendar clamps the day of month. For example, a purchase on 31 December expires
                // on the last day of February.
                profile.licenseExpirationDate = Calendar.getInstance().apply {
                    time = purchaseDate
                    add(Calendar.MONTH, 2)
                }.time
            }
            else -> {
                // Only the bridge product sets the bridge date, but every non-Classic tier sets
                // the premium date and flag.
                if (productId == BillingFactory.getBridgeSku(context)) {
                    profile.bridgePurchaseDate = purchaseDate
                }
                profile.premiumPurchaseDate = purchaseDate
                profile.isDidPurchasePremium = true
            }
        }
        SessionManager.saveUserAppMetadata(profile)
    }

    private fun statusOf(profile: UserAppMetadata?): PremiumStatus {
        return when {
            // The order of the branches decides the tier. An active subscription wins even with a
            // null profile; then come lifetime purchases or a complimentary app, then an unexpired
            // Classic licence.
            subscription() != null -> PremiumStatus.SUBSCRIPTION
            profile == null -> PremiumStatus.FREE
            profile.premiumPurchaseDate != null || profile.bridgePurchaseDate != null || profile.isComplimentaryApp ->
                PremiumStatus.ULTIMATE
            // A Classic purchase whose licence date has passed or is missing falls through to
            // Free.
            profile.classicPurchaseDate != null && profile.licenseExpirationDate?.after(Date()) == true ->
                PremiumStatus.CLASSIC
            else -> PremiumStatus.FREE
        }
    }
}
