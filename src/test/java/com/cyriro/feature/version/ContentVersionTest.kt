/*
 * Checks switching the question content version from settings. The first test waits for the
 * version list (newest first), taps the top entry and confirms the dialog. It then runs the
 * started RemoteContentUpdateActivity until it finishes into the dashboard, and checks that the
 * cached metadata and the user metadata both say 2.0.0. The second test builds the same update
 * intent with no active network and expects an immediate refusal, with the cache still on 1.0.0.
 */
package com.cyriro.feature.version

import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContentVersionTest {

    /**
     * Same polling as elsewhere, but 150 rounds of 100 ms, about fifteen seconds, before it fails
     * with "timed out".
     */
    private fun await(done: () -> Boolean) {
        repeat(150) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    @Test
    fun switchesToVersion2FromSettings() {
        BankFixture.newUserWithBank()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.newIntent(App.instance)).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.listVersions)
        // The adapter can report its items before layout binds any view holders, so the wait also
        // needs row 0 to exist.
        await { (list.adapter?.itemCount ?: 0) == 2 && list.findViewHolderForAdapterPosition(0) != null }
        // Newest first
        val titles = (0 until 2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textTitle).text.toString() }
        assertEquals(listOf("Version 2", "Version 1"), titles)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Lets the confirmation dialog show before the test looks it up.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        val update = shadowOf(settings).nextStartedActivity
        assertEquals(RemoteContentUpdateActivity::class.java.name, update.component!!.className)

        val activity = Robolectric.buildActivity(RemoteContentUpdateActivity::class.java, update).setup().get()
        await { activity.isFinishing }
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The cache read blocks, so the fixture runs it off the main thread.
        assertEquals("2.0.0", BankFixture.onIo { QuestionCache.metadataSingle.blockingGet() }.version)
        assertEquals("2.0.0", SessionManager.getUserAppMetadata()!!.currentContentVersion)
    }

    @Test
    fun offlineUpdateIsRefusedAndKeepsTheContent() {
        BankFixture.newUserWithBank()
        // Loads the manifest (passing true) and picks its 2.0.0 entry to build the update intent
        // directly.
        val manifest = BankFixture.onIo { App.instance.versionChecker.loadManifest(true).blockingGet() }
        val intent = RemoteContentUpdateActivity.createIntent(App.instance, manifest, manifest.versions!!.first { it.version == "2.0.0" })
        // Makes the device report no active network before the activity is created.
        shadowOf(App.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        val activity = Robolectric.buildActivity(RemoteContentUpdateActivity::class.java, intent).setup().get()
        // Checked right after setup with no waiting, so the refusal has to happen while the
        // activity is being created.
        assertTrue(activity.isFinishing)
        assertEquals("You must be connected to the internet to update versions", ShadowToast.getTextOfLatestToast())
        assertEquals("1.0.0", BankFixture.onIo { QuestionCache.metadataSingle.blockingGet() }.version)
    }
}
