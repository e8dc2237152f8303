/*
 * Drives the settings screen through one long Robolectric test in which every step depends on the
 * state the step before it left. The test switches the question-of-the-day reminder on and sets
 * reminder times through the time picker. It picks a study frequency by feeding back the result of
 * ReminderFrequencyActivity, sets an exam date, resets progress, opens the licences screen and
 * then logs out. It then signs in through the launch and login screens as a second account made at
 * the start, and checks that the dashboard shows only that account's progress, also after a
 * simulated cold start. The session, the job manager and the app prefs are all singletons, so the
 * order of the steps matters.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.exam.ExamConfig
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.launch.LaunchActivity
import com.cyriro.feature.login.AuthActivity
import com.cyriro.platform.NotificationScheduler
import com.cyriro.platform.UserSessionManager
import com.google.android.material.textfield.TextInputLayout
import com.evernote.android.job.JobManager
import com.mikepenz.aboutlibraries.ui.LibsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.DateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Drains posted main-looper work and then polls done, up to 100 rounds with 100 ms sleeps,
     * which gives background threads about ten seconds to post their results before the test fails
     * with "timed out".
     */
    private fun await(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    /**
     * Runs only what is already queued on the main looper and does not wait for other threads, so
     * it suits the synchronous clicks and dialog buttons.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Counts the pending android-job requests for a tag; the assertions expect exactly one after
     * several changes, so each reschedule has to leave a single request.
     */
    private fun scheduled(tag: String) = JobManager.instance().getAllJobRequestsForTag(tag).size

    @Test
    fun setsRemindersExamDateResetsProgressShowsLicencesAndLogsOut() {
        // Makes an account whose email is kept for the login step at the end, then logs it out so
        // that newUserWithBank signs in a separate account with a question bank for the settings
        // steps.
        val other = BankFixture.newUser().email
        BankFixture.onIo { UserSessionManager.logOut().toSingleDefault(true).blockingGet() }
        BankFixture.newUserWithBank()
        // Clears every pending job so that the counts from scheduled start at zero and not at what
        // the fixtures queued.
        JobManager.instance().cancelAll()
        // The checks read this object right after the clicks, so they pass only if the screen
        // updates this same instance.
        val profile = SessionManager.getUserAppMetadata()!!
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.newIntent(App.instance)).setup().get()
        val click = { id: Int -> activity.findViewById<View>(id).performClick(); idle() }
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }

        // Question of the day reminder on, at its time
        val qotdWasOn = profile.isQuestionsOfTheDay
        // Each click flips the flag; if it was already on, the first click turned it off and the
        // second click below turns it back on, so the time row is visible in both cases.
        click(R.id.buttonQotdReminder)
        assertEquals(!qotdWasOn, profile.isQuestionsOfTheDay)
        if (qotdWasOn) click(R.id.buttonQotdReminder)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonQotdNotificationTime).visibility)
        click(R.id.buttonQotdNotificationTime)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(8, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        // Formats an hour and minute on today's date with the default-locale SHORT time format,
        // the same form the screen is expected to show; for example, (8, 15) gives the locale's
        // rendering of 8:15 with no seconds.
        val at = { h: Int, m: Int -> timeFormat.format(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m) }.time) }
        assertEquals(at(8, 15), text(R.id.textQotdNotificationFrequency))
        assertEquals(1, scheduled(NotificationScheduler.TAG_QOTD_REMINDER))

        // Study reminder time and frequency
        click(R.id.buttonStudyNotificationTime)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(19, 45); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        assertEquals(at(19, 45), text(R.id.textStudyNotificationTime))
        click(R.id.buttonStudyReminderFrequency)
        // Takes the intent the settings screen launched for a result; Robolectric does not run
        // that child on its own, so the test builds it below and passes its result back with
        // receiveResult.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val frequencies = Robolectric.buildActivity(ReminderFrequencyActivity::class.java, pick.intent).setup().get()
        // A tap on adapter position 2 is expected to store frequency 2 and to show entry 2 of
        // reminder_frequency, so list position and array index have to match.
        frequencies.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(frequencies.isFinishing)
        shadowOf(activity).receiveResult(pick.intent, shadowOf(frequencies).resultCode, shadowOf(frequencies).resultIntent)
        assertEquals(2, profile.studyTimeFrequency)
        assertEquals(activity.resources.getStringArray(R.array.reminder_frequency)[2], text(R.id.textStudyReminderFrequency))
        assertEquals(1, scheduled(NotificationScheduler.TAG_STUDY_REMINDER))

        // Exam date
        click(R.id.buttonScheduledExamDate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2031, 4, 20); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        // Calendar months count from zero, so the 4 given to updateDate and compared here is May;
        // reading the fields through Calendar leaves the time of day out of the check.
        val examDate = Calendar.getInstance().apply { time = profile.scheduledExamDate!! }
        assertEquals(listOf(2031, 4, 20), listOf(examDate.get(Calendar.YEAR), examDate.get(Calendar.MONTH), examDate.get(Calendar.DAY_OF_MONTH)))
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(examDate.time), text(R.id.textScheduledExamDate))

        // Reset progress
        click(R.id.buttonResetProgress)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The reset runs asynchronously and reports through a snackbar, so the test waits for its
        // text before it reads the counter.
        await { activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Progress reset" }
        // Reads the metadata again; one reset on a fresh account should give a count of 1.
        assertEquals(1, SessionManager.getUserAppMetadata()!!.progressResets)

        // Licences
        shadowOf(activity).clearNextStartedActivities()
        // Fires the toolbar item as if it were tapped; clearing the started activities first makes
        // the next one the licences screen and not the earlier frequency picker.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_open_source_licenses, 0)
        assertEquals(LibsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Log out with an exam answered, as the dashboard shows
        BankFixture.takeAndGrade(ExamConfig(questionCount = 4))
        // Dashboard figures after one graded four-question exam; the last check expects the same
        // list for the second account's own exam.
        assertEquals(listOf("1", "2", 2, 2), BankFixture.progress(DashboardActivity.createIntent(App.instance)))
        click(R.id.buttonLogout)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Logout finishes the activity asynchronously; after that the login screen must be the
        // next activity and no user must be signed in.
        await { activity.isFinishing }
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(SessionManager.currentUser)

        // The next start from the launcher goes to log in, where another account reaches its dashboard
        App.instance.prefs.hasSeenOnboarding = true
        // The same launcher intent a home-screen start sends.
        val launcher = App.instance.packageManager.getLaunchIntentForPackage(App.instance.packageName)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, launcher).setup().get()
        await { shadowOf(launch).peekNextStartedActivity() != null }
        val auth = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        auth.findViewById<TextInputLayout>(R.id.textEmail).editText!!.setText(other)
        auth.findViewById<View>(R.id.buttonContinue).performClick()
        // Sending the email is asynchronous, and the password step's login button only shows once
        // that completes.
        await { auth.findViewById<View>(R.id.buttonLogin).isShown }
        auth.findViewById<TextInputLayout>(R.id.textPassword).editText!!.setText("secret-1")
        auth.findViewById<View>(R.id.buttonLogin).performClick()
        await { shadowOf(auth).peekNextStartedActivity() != null }
        val toDashboard = shadowOf(auth).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, toDashboard.component!!.className)
        assertEquals(other, SessionManager.currentUser!!.email)
        // The metadata's userId has to equal the new user's objectId, which shows the metadata was
        // loaded for this account and not kept from the first one.
        assertEquals(SessionManager.currentUser!!.objectId, SessionManager.getUserAppMetadata()!!.getString("userId"))

        // It shows its own progress only: none yet, then its own exam's, also on a new start of the app
        assertEquals(listOf("0", "0", 0, 0), BankFixture.progress(toDashboard))
        BankFixture.takeAndGrade(ExamConfig(questionCount = 4))
        // Clearing the in-memory user and metadata and resetting the repositories simulates a cold
        // start, so the relaunch has to restore the session and progress from storage.
        SessionManager.currentUser = null
        SessionManager.userAppMetadata = null
        BankFixture.onIo { App.instance.syncManager.resetRepositoriesAsync().toSingleDefault(true).blockingGet() }
        val restart = Robolectric.buildActivity(LaunchActivity::class.java, launcher).setup().get()
        await { shadowOf(restart).peekNextStartedActivity() != null }
        assertEquals(listOf("1", "2", 2, 2), BankFixture.progress(shadowOf(restart).nextStartedActivity))
    }
}
