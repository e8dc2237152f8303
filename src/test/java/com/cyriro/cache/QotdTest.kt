/*
 * Covers the question of the day: fetching it, answering it and listing it in history. It also
 * checks how finishing the daily goal reschedules the QOTD reminder in the android-job JobManager.
 * The reminder depends on whether reminders are enabled, how many free QOTDs have been used and
 * the premium tier. The second test changes the profile and calls markGoalAsComplete again, so
 * each step starts from the jobs that the step before it left.
 */
package com.cyriro.cache

import android.app.Activity
import com.cyriro.App
import com.cyriro.billing.BillingFactory
import com.cyriro.billing.PremiumStatus
import com.cyriro.cache.BankFixture.onIo
import com.cyriro.platform.AnswerChecker
import com.cyriro.platform.NotificationScheduler
import com.cyriro.platform.PremiumManager
import com.cyriro.platform.QotdScheduler
import com.evernote.android.job.JobManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QotdTest {
    @Test
    fun questionOfTheDayIsFetchedAnsweredAndListedInHistory() {
        BankFixture.newUserWithBank()
        val qotd = onIo { QotdRepository.fetchQotd().blockingGet() }
        // Fetching already marks the metric as attempted, before any answer.
        assertTrue(qotd.metric.isQotdAttempted)
        val answer = qotd.question.answers.first()
        // The first listed answer is submitted, with AnswerChecker judging it, so one attempt and
        // one correct answer are expected.
        onIo { QotdRepository.submitAnswer(qotd.question, answer, AnswerChecker.isCorrect(qotd.question, answer), Date()).blockingAwait() }

        val profile = SessionManager.getUserAppMetadata()!!
        assertEquals(listOf(1, 1), listOf(profile.attemptedQotDAnswers, profile.correctQotDAnswers))
        assertTrue(QotdScheduler.hasAnsweredQod(profile))
        val records = onIo { QotdRepository.fetchRecords(0).blockingGet() }.questionRecords
        assertEquals(listOf(qotd.question.serial), records.map { it.question.serial })
        assertTrue(records.single().answerRecord.isCorrectAnswer)
        // One answered day gives a streak of 1.
        assertEquals(1, QotdScheduler.currentStreak(records))
    }

    @Test
    fun answeredQotdMovesItsReminderToTomorrowUntilTheFreeOnesAreUsed() {
        BankFixture.newUser()
        val profile = SessionManager.getUserAppMetadata()!!
        val prefs = App.instance.brandConfigHelper
        val reminders = { JobManager.instance().getAllJobRequestsForTag(NotificationScheduler.TAG_QOTD_REMINDER) }
        // Clears any earlier jobs with this tag, so reminders() sees only those made here.
        JobManager.instance().cancelAllForTag(NotificationScheduler.TAG_QOTD_REMINDER)
        val now = Calendar.getInstance()
        // An hour from now: today's reminder is still to come, yet an answer moves it to tomorrow
        profile.qotdTime = ((now.get(Calendar.HOUR_OF_DAY) + 1) * 60 + now.get(Calendar.MINUTE)) * 60_000

        QotdScheduler.markGoalAsComplete(profile, prefs)
        // Reminders are not enabled yet, so no job is made.
        assertTrue(reminders().isEmpty())

        NotificationScheduler.setQotdReminderEnabled(profile, true)
        profile.attemptedQotDAnswers = prefs.qotdsRequired - 1
        QotdScheduler.markGoalAsComplete(profile, prefs)
        // Tomorrow's slot is 24 h past today's, which is 1 h from now: 25 h in all; 2 min of
        // tolerance covers dropped seconds and elapsed time.
        assertEquals(TimeUnit.HOURS.toMillis(25).toDouble(), reminders().single().startMs.toDouble(), 120_000.0)

        profile.attemptedQotDAnswers = prefs.qotdsRequired
        QotdScheduler.markGoalAsComplete(profile, prefs)
        // Once every free QOTD is used, no reminder is scheduled.
        assertTrue(reminders().isEmpty())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PremiumManager.recordPurchase(activity, profile, BillingFactory.getPremiumSku(activity), PremiumStatus.ULTIMATE, true, Date())
        QotdScheduler.markGoalAsComplete(profile, prefs)
        // An ULTIMATE purchase brings the reminder back.
        assertEquals(1, reminders().size)
    }
}
