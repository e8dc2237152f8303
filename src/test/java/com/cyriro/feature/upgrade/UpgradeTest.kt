/*
 * Tests the upgrade screens under Robolectric with the app reported as installed by the Play
 * Store, so the store billing path is taken. launch builds any activity from an intent by its
 * component class and lets the main looper settle. runStore takes the IAPActivity a screen
 * started, runs it until it finishes, and passes its result code back to that screen. One test
 * covers the plan cards, the catalogue prices, a purchase the store cancels and a restore with an
 * empty history. The other covers the bridge offer, then records an Ultimate sale directly and
 * follows the success screen to the dashboard.
 */
package com.cyriro.feature.upgrade

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cyriro.App
import com.cyriro.billing.BillingFactory
import com.cyriro.billing.PremiumStatus
import com.cyriro.cache.BankFixture
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.platform.PremiumManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    /**
     * Every test starts with a signed-in user that has a bank; the installer must be set, because
     * PremiumManagerTest shows that no billing service is returned when there is no installer.
     */
    @Before
    fun signInFromPlay() {
        BankFixture.newUserWithBank()
        App.instance.packageManager.setInstallerPackageName(App.instance.packageName, "com.android.vending")
    }

    /**
     * Polls up to 50 rounds of 100 ms and returns quietly on timeout, so a later assertion has to
     * catch a failure; with the default done, it always runs all 50 rounds, about five seconds.
     */
    private fun settle(done: () -> Boolean = { false }) =
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }

    /**
     * The cast is unchecked but matches, because the class comes from the intent's own component;
     * an intent with no component throws here.
     */
    private fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get().also { settle() }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun snackbarText(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    // Runs the IAPActivity the screen started; hands its result back to the screen.
    private fun runStore(screen: Activity): Activity {
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(IAPActivity::class.java.name, started.component!!.className)
        val iap = launch<Activity>(started)
        // settle does not fail when time runs out, so the assertTrue turns a store that never
        // finishes into a failure.
        settle { iap.isFinishing }
        assertTrue(iap.isFinishing)
        // Only the result code goes back; the result data is passed as null.
        shadowOf(screen).receiveResult(started, shadowOf(iap).resultCode, null)
        settle()
        return iap
    }

    @Test
    fun plansPurchaseUnpaidAndRestoreNothing() {
        val upgrade = launch<UpgradeActivity>(UpgradeActivity.createIntent(App.instance, UpgradeMode.UPGRADE))
        fun cards() = upgrade.supportFragmentManager.fragments.filterIsInstance<UpgradeFragment>()
        // Cards are added asynchronously; the wait needs at least two of them, and the next line
        // checks all three.
        settle { cards().size >= 2 }
        assertEquals(listOf("Ultimate", "Classic", "Free"), cards().map { it.view!!.text(R.id.textType) })

        val ultimate = cards().first().view!!
        assertEquals("Upgrade to Ultimate", ultimate.text(R.id.buttonPurchase))
        // Each plan shows its price from the Play store's catalogue, once the store answers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("$19.99", "$9.99"), cards().take(2).map { it.view!!.text(R.id.textPayment) })

        // Purchase: the store answers cancelled, the user stays unpaid and no success screen opens
        ultimate.findViewById<View>(R.id.buttonPurchase).performClick()
        val purchase = runStore(upgrade)
        // The Ultimate card has to ask the store for the premium SKU.
        assertEquals(BillingFactory.getPremiumSku(upgrade), purchase.intent.getStringExtra("sku"))
        // A cancelled sale must not open the success screen.
        assertNull(shadowOf(purchase).nextStartedActivity)
        assertEquals(PremiumStatus.FREE, PremiumManager.status)
        assertFalse(PremiumManager.hasPremiumAccess(SessionManager.getUserAppMetadata()!!))

        // Restore: the store's history is empty
        upgrade.findViewById<View>(R.id.buttonRestore).performClick()
        runStore(upgrade)
        // The restore outcome is reported through a snackbar once the result is back.
        settle { snackbarText(upgrade) != null }
        assertEquals("No purchases found", snackbarText(upgrade))
        assertEquals(PremiumStatus.FREE, PremiumManager.status)
    }

    @Test
    fun bridgeOffersUltimateAndSuccessLeadsToDashboard() {
        val bridge = launch<UpgradeBridgeActivity>(UpgradeBridgeActivity.createIntent(App.instance, UpgradeMode.UPGRADE))
        // The question count is filled in asynchronously.
        settle { bridge.findViewById<TextView>(R.id.textQuestions).text.isNotEmpty() }
        val root = bridge.window.decorView
        // Removes the thousands separators before parsing, so "1,250" becomes 1250.
        assertTrue(root.text(R.id.textQuestions).replace(",", "").toInt() > 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("$14.99", root.text(R.id.textPayment))
        root.findViewById<View>(R.id.buttonUpgrade).performClick()
        runStore(bridge)
        assertEquals(PremiumStatus.FREE, PremiumManager.status)
        root.findViewById<View>(R.id.buttonClose).performClick()
        assertTrue(bridge.isFinishing)

        // As IAPActivity opens it once the store sold Ultimate
        val profile = SessionManager.getUserAppMetadata()!!
        // Records the sale the way IAPActivity does after the store sells Ultimate, dated now, so
        // the success screen has a purchase to show.
        PremiumManager.recordPurchase(bridge, profile, BillingFactory.getPremiumSku(bridge), PremiumStatus.ULTIMATE, true, Date())
        val success = launch<UpgradeSuccessActivity>(UpgradeSuccessActivity.createIntent(App.instance, true))
        val view = success.window.decorView
        assertEquals("Ultimate Unlocked", view.text(R.id.textStatus))
        assertEquals("Thanks for upgrading to Ultimate.\nTime to study!", view.text(R.id.textDescription))
        view.findViewById<View>(R.id.buttonCreateAccountOrGoToDashboard).performClick()
        assertEquals(DashboardActivity::class.java.name, shadowOf(success).nextStartedActivity.component!!.className)
        assertTrue(success.isFinishing)
    }
}
