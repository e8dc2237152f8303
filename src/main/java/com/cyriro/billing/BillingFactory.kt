/*
 * Picks the billing service for the store the device resolves to and builds product ids for that
 * store. On Amazon every sku helper prefixes the package name, and elsewhere it uses the bare
 * name. getTier maps those same ids back to a premium tier, so it only recognises ids built for
 * the currently resolved store.
 */
package com.cyriro.billing

import android.content.Context
import com.cyriro.feature.upgrade.PaymentPath
import com.cyriro.platform.StoreResolver

object BillingFactory {

    fun getBridgeSku(context: Context): String {
        return context.withPackagePrefix("bridge")
    }

    fun getClassicSku(context: Context): String {
        return context.withPackagePrefix("classic")
    }

    fun getBillingService(context: Context): BillingService? {
        return createBillingService(context, StoreResolver.resolve(context))
    }

    fun getPremiumOfferSku(context: Context): String {
        return context.withPackagePrefix("premium_offer")
    }

    fun getPremiumSku(context: Context): String {
        return context.withPackagePrefix("premium")
    }

    /**
     * With package p on Amazon, "p.bridge" gives ULTIMATE, while a bare "bridge" matches nothing
     * and throws.
     */
    fun getTier(context: Context, sku: String): PremiumStatus {
        return when (sku) {
            getPremiumSku(context), getPremiumOfferSku(context), getBridgeSku(context) -> PremiumStatus.ULTIMATE
            getClassicSku(context) -> PremiumStatus.CLASSIC
            else -> throw IllegalStateException("Sku unknown")
        }
    }

    /**
     * Only the Ultimate and Classic paths have skus; any other path throws.
     */
    fun getSkuForPath(context: Context, premiumPath: PaymentPath): String {
        return when (premiumPath) {
            PaymentPath.Ultimate -> getPremiumSku(context)
            PaymentPath.Classic -> getClassicSku(context)
            else -> throw RuntimeException("No sku for premium path $premiumPath")
        }
    }

    // Amazon skus are prefixed with the package name
    private fun Context.withPackagePrefix(s: String): String = when (StoreResolver.resolve(this)) {
        // For example, package p and name "premium" give "p.premium".
        StoreResolver.StoreType.AMAZON -> "$packageName.$s"
        else -> s
    }

    private fun createBillingService(context: Context, storeType: StoreResolver.StoreType): BillingService? {
        return when (storeType) {
            StoreResolver.StoreType.GOOGLE -> GoogleBillingService(context)
            StoreResolver.StoreType.AMAZON -> AmazonBillingService(context)
            else -> null
        }
    }
}
