/*
 * Tests NotificationScheduler and the android-job requests behind it under Robolectric, starting
 * each test with no pending requests. timeOfDay builds a reminder time as milliseconds past
 * midnight measured from now, so the expected delay is known, and studyReminderAt puts it into
 * fresh metadata. One test runs a pending request through JobProxy.Common as the library would,
 * then checks the posted notification and the request queued for the next day. Other tests check
 * that a time already passed today moves to tomorrow, that the none frequency leaves nothing
 * pending, and that the guarded daily sync is scheduled once.
 */
package com.cyriro.job

import android.app.NotificationManager
import com.cyriro.App
import com.cyriro.cache.UserAppMetadata
import com.cyriro.clepbiology.R
import com.cyriro.platform.NotificationScheduler
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.JobCat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReminderJobTest {
    /**
     * Getter, so the JobManager instance is looked up on each use.
     */
    private val jobs get() = JobManager.instance()
    private val hour = TimeUnit.HOURS.toMillis(1)

    @Before
    fun noJobsPending() {
        jobs.cancelAll()
    }

    /**
     * single() throws on zero or on several requests, so every call also asserts that exactly one
     * is pending.
     */
    private fun pending(tag: String): JobRequest = jobs.getAllJobRequestsForTag(tag).single()

    // Millis after midnight of the current minute, plus [offset]
    private fun timeOfDay(offset: Long): Long {
        val now = Calendar.getInstance()
        // Seconds are dropped; at 14:37:40 an offset of one hour gives 14·3 600 000 + 37·60 000 +
        // 3 600 000 = 55 020 000 ms (15:37), so the real delay is 40 seconds short of an hour,
        // which is why the checks allow some tolerance.
        return (now.get(Calendar.HOUR_OF_DAY) * hour + now.get(Calendar.MINUTE) * 60_000L + offset)
    }

    private fun studyReminderAt(timeOfDay: Long, frequency: Int = ScheduledNotificationJob.FREQUENCY_DAILY) =
            UserAppMetadata().apply {
                studyNotificationTime = timeOfDay
                studyTimeFrequency = frequency
            }

    @Test
    fun studyReminderPostsItsNotificationAndSchedulesTheNextOne() {
        // A daily reminder one hour from now.
        NotificationScheduler.rescheduleStudyReminder(studyReminderAt(timeOfDay(hour)))
        val request = pending(NotificationScheduler.TAG_STUDY_REMINDER)

        // As android-job runs a due request: the job comes from the creator App registered
        val result = JobProxy.Common(App.instance, JobCat("test"), request.jobId).executeJobRequest(request, null)

        assertEquals(Job.Result.SUCCESS, result)
        val notification = shadowOf(App.instance.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(App.instance.getString(R.string.study_reminder_title),
                shadowOf(notification).contentTitle)
        val next = pending(NotificationScheduler.TAG_STUDY_REMINDER)
        // After it runs, the job must have queued a new request for the next day and not kept the
        // one it ran.
        assertNotEquals(request.jobId, next.jobId)
        // The next start falls about a day ahead, within one minute.
        assertEquals(TimeUnit.DAYS.toMillis(1).toDouble(), next.startMs.toDouble(), 60_000.0)
    }

    @Test
    fun reminderTimeAlreadyPastTodayFiresTomorrow() {
        NotificationScheduler.rescheduleStudyReminder(studyReminderAt(timeOfDay(-hour)))
        // One hour ago rolls over to tomorrow: 24 − 1 = 23 hours, with two minutes allowed for the
        // dropped seconds and the test's own run time.
        assertEquals(23.0 * hour, pending(NotificationScheduler.TAG_STUDY_REMINDER).startMs.toDouble(), 120_000.0)

        NotificationScheduler.rescheduleStudyReminder(studyReminderAt(timeOfDay(2 * hour)))
        assertEquals(2.0 * hour, pending(NotificationScheduler.TAG_STUDY_REMINDER).startMs.toDouble(), 120_000.0)

        // The none frequency must remove the pending reminder and not schedule one.
        NotificationScheduler.rescheduleStudyReminder(studyReminderAt(timeOfDay(hour), ScheduledNotificationJob.FREQUENCY_NONE))
        assertTrue(jobs.getAllJobRequestsForTag(NotificationScheduler.TAG_STUDY_REMINDER).isEmpty())
    }

    @Test
    fun dailySyncIsScheduledOnlyOnce() {
        // As the launch screen does on every start
        repeat(2) {
            // The guard means the second pass finds the job already scheduled and adds nothing.
            if (!DailySyncJob.isScheduled()) DailySyncJob.schedule()
        }
        assertTrue(DailySyncJob.isScheduled())
        assertEquals(1, jobs.getAllJobRequestsForTag("DailySyncJob").size)
    }
}
