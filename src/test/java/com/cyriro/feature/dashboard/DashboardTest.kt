/*
 * Tests the dashboard with a user signed up before each test. Clicks drive the stats, the swipe
 * card stack, the list rows, the exam-date picker and the navigation drawer, and each test checks
 * which activity the screen starts. Each test builds a fresh activity through dashboard.
 * nextStarted pops the next started intent's class name, drawer returns the navigation menu, and
 * idleUntil drains the main looper until asynchronous loads appear. Shared singletons such as
 * SupportManager, SessionManager and the app preferences carry state into the screen, so values
 * meant for setup are written before the activity is built.
 */
package com.cyriro.feature.dashboard

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.settings.SettingsActivity
import com.cyriro.platform.SupportManager
import com.cyriro.platform.UserSessionManager
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Kept from sign-up so that the help-center test can find this address in the registration log
     * line.
     */
    private lateinit var email: String

    @Before
    fun signUp() {
        val user = BankFixture.newUserWithBank()
        email = user.email
        BankFixture.onIo { UserSessionManager.onSignUp(user).blockingAwait(); true }
    }

    /**
     * Does not report a timeout itself: after 100 tries of about 100 ms it simply returns, and the
     * assertion that follows fails instead.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
    }

    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java,
            DashboardActivity.createIntent(App.instance)).setup().get()

    /**
     * Robolectric removes the intent it returns from the shadow's queue, so repeated calls see
     * successive launches. The result is null when nothing was started.
     */
    private fun nextStarted(activity: DashboardActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    private fun drawer(activity: DashboardActivity) = activity.findViewById<NavigationView>(R.id.navigationView).menu

    // Stats, cards and the drawer
    @Test
    fun dashboardShowsStatsCardsAndOpensDrawerItems() {
        val activity = dashboard()
        val remaining = activity.findViewById<TextView>(R.id.textRemaining)
        // Blank or non-numeric text counts as 0, so the wait ends once a positive remaining count
        // appears.
        idleUntil { remaining.text.toString().toIntOrNull() ?: 0 > 0 }
        assertEquals("0", activity.findViewById<TextView>(R.id.textCorrect).text.toString())
        assertEquals("0", activity.findViewById<TextView>(R.id.textAttempted).text.toString())
        assertTrue(remaining.text.toString().toInt() > 0)

        // A new user's card on top: the question of the day is ready; its action opens practice settings
        val stack = activity.findViewById<android.view.ViewGroup>(R.id.swipeStack)
        // The last child draws on top, so it is the card the user sees first.
        val top = stack.getChildAt(stack.childCount - 1)
        assertEquals(activity.getString(R.string.qotd_question_ready),
                top.findViewById<TextView>(R.id.textCardTitle).text.toString())
        top.findViewById<View>(R.id.buttonCardAction).performClick()
        assertEquals(PracticeActivity::class.java.name, nextStarted(activity))

        // The rows below: exam average -> history, unlock more
        val list = activity.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.childCount > 0 }
        // Every visible row is clicked in turn and each launch is recorded. Rows that start
        // nothing add null, so the check below only needs both targets to be present somewhere in
        // the list.
        val opened = (0 until list.childCount).map { list.getChildAt(it).performClick(); nextStarted(activity) }
        assertTrue(opened.toString(), opened.containsAll(listOf(ExamHistoryActivity::class.java.name,
                UnlockMoreActivity::class.java.name)))

        // Days until exam: a date picked 45 days ahead shows 45
        activity.findViewById<View>(R.id.rootDaysUntilExam).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Calendar.add rolls over the month and year, so "45 days ahead" stays correct across a
        // month end.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 45) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idling lets the date-set callback update the count before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("45", activity.findViewById<TextView>(R.id.textDaysUntilExam).text.toString())

        val menu = drawer(activity)
        // performIdentifierAction runs the item's selection handling as a tap would. Each item's
        // launch is checked before the next item is tried, so the queue holds one intent at a
        // time.
        mapOf(R.id.nav_settings to SettingsActivity::class.java, R.id.nav_exam_readiness to ExamReadinessActivity::class.java,
                R.id.nav_practice to PracticeActivity::class.java).forEach { (item, screen) ->
            menu.performIdentifierAction(item, 0)
            assertEquals(screen.name, nextStarted(activity))
        }
    }

    // The unread badge follows Intercom's unread count; the help center opens from the drawer
    @Test
    fun helpCenterOpensFromDrawerAndUnreadCountShowsOnHelp() {
        val activity = dashboard()
        // The help item's action view is the unread dot, which starts hidden for a new user.
        val helpDot = drawer(activity).findItem(R.id.nav_help).actionView!!
        assertEquals(View.GONE, helpDot.visibility)
        // Sends an unread count of 2 to SupportManager, and the wait below ends once the dot
        // becomes visible.
        SupportManager.onCountUpdate(2)
        idleUntil { helpDot.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, helpDot.visibility)

        drawer(activity).performIdentifierAction(R.id.nav_help, 0)
        // The Intercom calls are checked through the messages logged under that tag.
        val intercom = ShadowLog.getLogsForTag("Intercom").map { it.msg }
        assertTrue(intercom.toString(), intercom.contains("help center"))
        // The signed-up user was registered with Intercom, so messages reach them by email
        assertTrue(intercom.toString(), intercom.any { it.startsWith("register ") && it.contains(email) })
        // Once the help center opened, the count is read again (nothing unread on the stand-in)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // idleFor moved the looper's clock two seconds ahead, so work posted with a delay of up to
        // two seconds has already run rather than needing a real wait.
        assertEquals(View.GONE, helpDot.visibility)
    }

    // The exam date picker outlives the screen's recreation, and the date picked there is saved
    @Test
    fun examDatePickedAfterTheScreenIsRecreatedIsSaved() {
        // The controller is kept, not just the activity, so the screen can be recreated while the
        // picker is open.
        val screen = Robolectric.buildActivity(DashboardActivity::class.java, DashboardActivity.createIntent(App.instance)).setup()
        screen.get().findViewById<View>(R.id.rootDaysUntilExam).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Recreation destroys and rebuilds the activity, so the dialog found below is the one
        // present after the rebuild.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar months are zero-based, so 4 is May, and the expected list below uses the
            // same numbering.
            updateDate(2031, 4, 20)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The date is read back from the user metadata, which proves that the picker's callback
        // still saved it after recreation.
        val picked = Calendar.getInstance().apply { time = SessionManager.getUserAppMetadata()!!.scheduledExamDate!! }
        assertEquals(listOf(2031, 4, 20), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH).map { picked.get(it) })
    }

    // A user whose exam date passed is asked how it went, on the dashboard
    @Test
    fun pastExamDatePromptsPassExamScreen() {
        // The flag is set before the dashboard is built, so during setup the screen starts the
        // pass-exam screen at once.
        App.instance.prefs.shouldPromptPassFail = true
        assertEquals(PassExamActivity::class.java.name, nextStarted(dashboard()))
    }
}
