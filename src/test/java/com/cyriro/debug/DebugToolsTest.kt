/*
 * Drives the debug screen's tools end to end under Robolectric. A freshly signed-up user with a
 * question bank is set up through BankFixture.onIo, and then the screen is built. Each button is
 * then clicked in turn on that one activity, and its effect is checked through the status text,
 * the cached exams, the latest toast or the next started activity. The texts helper flattens a
 * view tree into its strings, and idleUntil repeatedly drains the main looper because the screen's
 * work completes asynchronously. The steps run in order, so an exam is already cached when sync is
 * pressed.
 */
package com.cyriro.debug

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.ExamRepository
import com.cyriro.clepbiology.R
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.platform.UserSessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The debug screen's tools. */
@RunWith(RobolectricTestRunner::class)
class DebugToolsTest {

    /**
     * Collects text depth-first: a TextView yields its own text, a ViewGroup joins its children's
     * lists in child order, and any other view yields nothing. Buttons are TextViews, so their
     * labels are included too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Makes up to 150 rounds of idling the main looper, checking done and sleeping 100 ms, which
     * is roughly 15 seconds. It returns false on timeout so that the caller's assertTrue fails.
     */
    private fun idleUntil(done: () -> Boolean): Boolean {
        repeat(150) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return true; Thread.sleep(100) }
        return false
    }

    @Test
    fun debugToolsReportStateTakeAnExamAndSync() {
        val user = BankFixture.newUserWithBank()
        // Sign-up blocks until complete, so the session exists before the activity reads it during
        // setup.
        BankFixture.onIo { UserSessionManager.onSignUp(user).blockingAwait(); true }
        val screen = Robolectric.buildActivity(DebugActivity::class.java, Intent(App.instance, DebugActivity::class.java))
                .setup().get()
        val stuff = screen.findViewById<TextView>(R.id.textStuff)
        // The status text is filled in asynchronously, and waiting for its "User ID" prefix lets
        // the next two checks see loaded values.
        assertTrue(idleUntil { stuff.text.startsWith("User ID") })
        assertTrue(stuff.text.toString(), stuff.text.contains("User ID: ${user.objectId}\n"))
        // The pattern needs only a first digit from 1 to 9, so any count without a leading zero
        // passes, for example "Number of questions: 12".
        assertTrue(stuff.text.toString(), Regex("Number of questions: [1-9]").containsMatchIn(stuff.text))

        screen.findViewById<View>(R.id.buttonTakeExam).performClick()
        val decor = screen.window.decorView
        // The confirmation is searched across the whole decor view rather than by id, and the
        // current texts serve as the failure message.
        assertTrue(texts(decor).toString(), idleUntil { "Exam taken!" in texts(decor) })
        // Exactly one cached exam shows that the button both took an exam and persisted it.
        assertEquals(1, BankFixture.onIo { ExamRepository.loadCachedExams().blockingGet() }.size)

        screen.findViewById<View>(R.id.buttonSync).performClick()
        // Only the toast's prefix is compared, so the rest of the message may vary.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Sync took") == true })

        screen.findViewById<View>(R.id.buttonLogMetrics).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Check logcat for metrics" })

        screen.findViewById<View>(R.id.buttonOnboarding).performClick()
        // Onboarding is checked through the component of the next intent the activity started.
        assertEquals(OnboardingCreateAccountActivity::class.java.name,
                shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
