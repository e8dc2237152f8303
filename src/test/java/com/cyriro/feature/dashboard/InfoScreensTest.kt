/*
 * Covers four small screens: the kill switch, pass-exam with its follow-ups, helpful info and
 * unlock-more. The kill-switch test puts a KillSwitch built by killSwitch into CurrentMetadata
 * before opening the screen, and the other tests first sign up a fresh user through signUp. open
 * builds an activity through its full lifecycle setup and returns it. Outcomes are read from the
 * Robolectric shadows: started intents, result codes, the finishing state, toasts and scheduled
 * jobs.
 */
package com.cyriro.feature.dashboard

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.CurrentMetadata
import com.cyriro.cache.KillSwitch
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.feature.killswitch.KillSwitchActivity
import com.cyriro.platform.UserSessionManager
import com.evernote.android.job.JobManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** The kill-switch, helpful info, pass-exam and unlock-more screens. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    /**
     * Blocks until sign-up completes, so the session exists before any screen is opened.
     */
    private fun signUp() {
        val user = BankFixture.newUser()
        BankFixture.onIo { UserSessionManager.onSignUp(user).blockingAwait(); true }
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent) = Robolectric.buildActivity(type, intent).setup().get()

    /**
     * allowBypass decides whether the notice can be closed. supportEndsAt lies 86,400,000 ms,
     * which is one day, after the current time, so it is always in the future.
     */
    private fun killSwitch(bypass: Boolean) = KillSwitch().apply {
        put("allowBypass", bypass)
        put("bulletList", listOf("Exams stay on your phone"))
        put("buttonUrl", "https://example.com/new-app")
        put("helpUrl", "https://example.com/help")
        put("supportEndsAt", Date(System.currentTimeMillis() + 86_400_000L))
    }

    @Test
    fun killSwitchShowsItsNoticeAndClosesOnlyWhenBypassAllowed() {
        CurrentMetadata.metadata = killSwitch(bypass = true)
        val screen = open(KillSwitchActivity::class.java, KillSwitchActivity.createIntent(App.instance))
        assertEquals(screen.getString(R.string.kill_switch_title), screen.findViewById<TextView>(R.id.killSwitchTitle).text.toString())
        val bullet = screen.findViewById<LinearLayout>(R.id.killSwitchBulletsContainer).getChildAt(0) as TextView
        // Each bullet becomes its own TextView in the container, prefixed with a bullet character
        // and a space.
        assertEquals("\u2022 Exams stay on your phone", bullet.text.toString())
        screen.findViewById<Button>(R.id.killSwitchDownload).performClick()
        // The download button opens buttonUrl as the data of the started intent.
        assertEquals("https://example.com/new-app", shadowOf(screen).nextStartedActivity.dataString)
        screen.findViewById<android.view.View>(R.id.killSwitchClose).performClick()
        // With bypass allowed, the close button finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)

        CurrentMetadata.metadata = killSwitch(bypass = false)
        val locked = open(KillSwitchActivity::class.java, KillSwitchActivity.createIntent(App.instance))
        // Without bypass the close button is not shown, so back is the only exit, and it finishes
        // with RESULT_CANCELED.
        assertFalse(locked.findViewById<android.view.View>(R.id.killSwitchClose).isShown)
        locked.onBackPressed()
        assertTrue(locked.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(locked).resultCode)
    }

    @Test
    fun passExamAnswersLeadToTheirScreens() {
        signUp()
        // Not great -> the helpful info screen, with the study tips
        val notGreat = open(PassExamActivity::class.java, PassExamActivity.createIntent(App.instance))
        notGreat.findViewById<Button>(R.id.buttonNotGreat).performClick()
        // The intent is read once and reused to open the next screen, because reading the queue
        // again would return the following launch or null.
        val next = shadowOf(notGreat).nextStartedActivity
        assertEquals(HelpfulInfoActivity::class.java.name, next.component!!.className)
        assertTrue(notGreat.isFinishing)
        val info = open(HelpfulInfoActivity::class.java, next)
        assertTrue(info.findViewById<TextView>(R.id.studyTipsContentTextView).text.startsWith("About the exam"))

        // Passed, and the brand has no other apps -> congratulations
        val passed = open(PassExamActivity::class.java, PassExamActivity.createIntent(App.instance))
        passed.findViewById<Button>(R.id.buttonPassed).performClick()
        assertEquals(passed.getString(R.string.pass_exam_congratulations), ShadowToast.getTextOfLatestToast())
        assertTrue(passed.isFinishing)

        // Not sure -> asked again later
        val notSure = open(PassExamActivity::class.java, PassExamActivity.createIntent(App.instance))
        notSure.findViewById<Button>(R.id.buttonNotSure).performClick()
        // "Not sure" schedules exactly one job under the PromptPassFailJob tag instead of opening
        // another screen.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("PromptPassFailJob").size)
        assertTrue(notSure.isFinishing)
    }

    @Test
    fun unlockMoreOpensTheWayAndMarksItDone() {
        signUp()
        val screen = open(UnlockMoreActivity::class.java, UnlockMoreActivity.createIntent(App.instance))
        val like = screen.findViewById<Button>(R.id.buttonFacebookLike)
        assertTrue(like.isEnabled)
        // One click opens a view intent, disables the button and relabels it, and it records the
        // unlock in the user's metadata.
        like.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).nextStartedActivity.action)
        assertFalse(like.isEnabled)
        assertEquals(screen.getString(R.string.unlock_more_unlocked), like.text.toString())
        assertTrue(SessionManager.userAppMetadata!!.isDidUnlockFacebookLike)
        // The other ways are still open
        assertTrue(screen.findViewById<Button>(R.id.buttonFollowOnTwitter).isEnabled)
    }
}
