/*
 * Walks the profile screen through one session with a fixture user. It checks the shown email and
 * free status, opens the plan sheet, replaces the avatar through a gallery pick and logs out. A
 * resolver registered on the shadow package manager gives the pick intent a target, and the picked
 * file is fed back with receiveResult. The upload is then awaited by polling until its progress
 * dialog closes. Every wait goes through await, so a stuck step fails at the wait itself.
 */
package com.cyriro.feature.profile

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.feature.login.AuthActivity
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Polls up to 100 times with 100 ms sleeps, about ten seconds, then fails with an
     * AssertionError.
     */
    private fun await(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    /**
     * Throws ClassCastException if the latest dialog is not a MaterialDialog, which fails the step
     * that expected one.
     */
    private fun latestMaterialDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun showsDetailsAndPlanPicksAnAvatarAndLogsOut() {
        val user = BankFixture.newUserWithBank()
        // A gallery app on the device
        shadowOf(App.instance.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PICK).setType("image/*"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Pick" } })
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, ProfileActivity.createIntent(App.instance)).setup().get()
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }

        assertEquals(user.email, text(R.id.textEmail))
        assertEquals(activity.getString(R.string.free), text(R.id.textAccountStatus))

        // The plan sheet
        activity.findViewById<android.view.View>(R.id.buttonAccountStatus).performClick()
        // The sheet is a fragment tagged premiumPath. The wait is for its view, not just the
        // fragment, because the view is read right after.
        await { activity.supportFragmentManager.findFragmentByTag("premiumPath")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("premiumPath")!!.requireView()
        assertEquals("Free", sheet.findViewById<TextView>(R.id.textType).text.toString())
        (activity.supportFragmentManager.findFragmentByTag("premiumPath") as PremiumPathFragment).dismiss()

        // Avatar: choose a photo from the gallery
        activity.findViewById<android.view.View>(R.id.profileLayout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val items = latestMaterialDialog().recyclerView as RecyclerView
        // Position 0 of the dialog's list is taken as the gallery choice, and the next assertions
        // check that it started an ACTION_PICK.
        items.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Writing the bytes 0 to 63 into a cache file gives the upload real content to send.
        val photo = File(activity.cacheDir, "me.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The dialog is captured right after the result is delivered, so the wait tracks this
        // upload's dialog and not a later one.
        val uploading = ShadowDialog.getLatestDialog()
        await { !uploading.isShowing }
        assertEquals(user.avatarUrl, BankFixture.onIo { ParseUser.getQuery().get(user.objectId).getParseFile("avatarImageFile")!!.url })

        // Log out
        activity.findViewById<android.view.View>(R.id.buttonLogout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the dialog logs out: the screen finishes, AuthActivity is started and the
        // session no longer holds a user.
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick()
        await { activity.isFinishing }
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(SessionManager.currentUser)
    }
}
