/*
 * Turns the user's reminder settings into ScheduledNotificationJob jobs under two tags. The study
 * reminder follows the profile's frequency, and the question of the day reminder repeats daily.
 * Each scheduling step cancels the job under its tag before scheduling a new one.
 */
package com.cyriro.platform

import com.cyriro.App
import com.cyriro.cache.SessionManager
import com.cyriro.cache.UserAppMetadata
import com.cyriro.clepbiology.R
import com.cyriro.job.ScheduledNotificationJob
import java.util.Calendar

/**
 * Schedules the study and question of the day reminders from the user's settings.
 */
object NotificationScheduler {
    const val TAG_STUDY_REMINDER = "StudyReminder"
    const val TAG_QOTD_REMINDER = "QotdReminder"

    /**
     * The switch is saved to the profile before scheduling. When it is enabled, the first reminder
     * is set with no day offset.
     */
    fun setQotdReminderEnabled(profile: UserAppMetadata, enabled: Boolean) {
        profile.isQuestionsOfTheDay = enabled
        SessionManager.saveUserAppMetadata(profile)
        if (enabled) {
            scheduleQotdReminder(profile, 0)
        } else {
            ScheduledNotificationJob.cancel(TAG_QOTD_REMINDER)
        }
    }

    fun rescheduleStudyReminder(profile: UserAppMetadata) {
        ScheduledNotificationJob.cancel(TAG_STUDY_REMINDER)
        // With no frequency chosen, the reminder stays cancelled after the call above.
        if (profile.studyTimeFrequency != ScheduledNotificationJob.FREQUENCY_NONE) {
            ScheduledNotificationJob.schedule(TAG_STUDY_REMINDER,
                    App.instance.getString(R.string.study_reminder_title),
                    App.instance.getString(R.string.study_reminder_message),
                    DateUtils.toCalendar(profile.studyNotificationTime),
                    profile.studyTimeFrequency)
        }
    }

    /**
     * Reminds of the question of the day every day at the user's time, the first time [inDays] days from today.
     */
    fun scheduleQotdReminder(profile: UserAppMetadata, inDays: Int) {
        // Uses the question of the day time when one is set, else the study reminder time. The
        // resulting calendar is then moved forward inDays days; markGoalAsComplete passes 1 so the
        // next reminder skips today.
        val at = DateUtils.toCalendar(profile.qotdTime?.toLong() ?: profile.studyNotificationTime)
        at.add(Calendar.DAY_OF_YEAR, inDays)
        // Cancelling first means this call replaces whatever was pending under this tag.
        ScheduledNotificationJob.cancel(TAG_QOTD_REMINDER)
        ScheduledNotificationJob.schedule(TAG_QOTD_REMINDER,
                App.instance.getString(R.string.qotd_reminder_title),
                App.instance.getString(R.string.qotd_reminder_message),
                at, ScheduledNotificationJob.FREQUENCY_DAILY)
    }
}
