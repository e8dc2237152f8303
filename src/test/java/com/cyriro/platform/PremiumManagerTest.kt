/*
 * Tests billing-service selection and the premium status PremiumManager derives from recorded
 * purchases. With the Play Store as installer, the factory gives a GoogleBillingService; a
 * listener records each callback as a string, and the order after a price load, a purchase and a
 * restore is asserted. With no installer, no service is returned. The second test records Classic
 * purchases dated three months ago and dated now, then a bridge purchase, and checks the status
 * after each one.
 */
package com.cyriro.platform

import android.app.Activity
import android.os.Looper
import com.cyriro.App
import com.cyriro.billing.BillingCallback
import com.cyriro.billing.BillingFactory
import com.cyriro.billing.GoogleBillingService
import com.cyriro.billing.PremiumStatus
import com.cyriro.cache.BankFixture
import com.cyriro.cache.SessionManager
import com.cyriro.cache.UserAppMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.HashMap

@RunWith(RobolectricTestRunner::class)
class PremiumManagerTest {
    private lateinit var profile: UserAppMetadata
    /**
     * Built lazily, so it is only created when a test first uses it, after sign-in.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun signIn() {
        BankFixture.newUser()
        profile = SessionManager.getUserAppMetadata()!!
    }

    /**
     * Sets the installer the package manager reports for this app, which the factory checks.
     */
    private fun installedBy(installer: String?) {
        App.instance.packageManager.setInstallerPackageName(App.instance.packageName, installer)
    }

    @Test
    fun playStoreAnswersUnpaid() {
        installedBy("com.android.vending")
        val service = BillingFactory.getBillingService(activity)
        assertTrue(service is GoogleBillingService)

        val events = mutableListOf<String>()
        // Each callback adds a string, so the list shows both which events fired and in what
        // order.
        service!!.setListener(object : BillingCallback() {
            override fun onReady() { events += "ready" }
            override fun onPricesLoaded(prices: HashMap<String, String>) { events += "prices $prices" }
            override fun onPurchased(sku: String, date: Date) { events += "purchased $sku" }
            override fun onPurchaseFailed(cause: Throwable?) { events += "failed" }
            override fun onPurchasesRestored(skus: List<String>) { events += "restored $skus" }
        })
        service.loadPrices(listOf(BillingFactory.getPremiumSku(activity)))
        service.purchase(BillingFactory.getPremiumSku(activity))
        service.restorePurchases()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        // The prices were requested first but arrive last, only once the 200 ms of looper time has
        // passed; the purchase fails and the restore finds nothing.
        assertEquals(listOf("ready", "failed", "restored []", "prices {premium=$19.99}"), events)
        assertEquals(PremiumStatus.FREE, PremiumManager.status)
        assertFalse(PremiumManager.hasPremiumAccess(profile))

        installedBy(null)
        assertNull(BillingFactory.getBillingService(activity))
    }

    @Test
    fun recordedPurchasesSetTheStatusUntilTheLicenceExpires() {
        val classic = BillingFactory.getClassicSku(activity)
        // A purchase date three months in the past.
        val threeMonthsAgo = Calendar.getInstance().apply { add(Calendar.MONTH, -3) }.time

        // As the purchase screen records what the store sold
        PremiumManager.recordPurchase(activity, profile, classic, BillingFactory.getTier(activity, classic), true, threeMonthsAgo)
        assertEquals(PremiumStatus.FREE, PremiumManager.status)

        PremiumManager.recordPurchase(activity, profile, classic, PremiumStatus.CLASSIC, true, Date())
        assertEquals(PremiumStatus.CLASSIC, PremiumManager.status)
        assertTrue(PremiumManager.hasPremiumAccess(profile))

        val bridge = BillingFactory.getBridgeSku(activity)
        // The tier the factory maps to the bridge SKU is expected to be Ultimate, and the bridge
        // purchase date must be stored.
        PremiumManager.recordPurchase(activity, profile, bridge, BillingFactory.getTier(activity, bridge), true, Date())
        assertEquals(PremiumStatus.ULTIMATE, PremiumManager.status)
        assertNotNull(profile.bridgePurchaseDate)
    }
}
