package com.cyriro.platform

import com.cyriro.cache.UserAppMetadata
import com.cyriro.extensions.hasDoneAllTheQotds
import com.cyriro.job.ScheduledNotificationJob
import com.cyriro.model.QuestionRecord
import java.util.Calendar
import java.util.Date

/**
 * The daily question of the day goal: whether today's is answered, the streak of days, and its reminder.
 */
object QotdScheduler {

    fun hasAnsweredQod(profile: UserAppMetadata): Boolean {
        // Compared by calendar day in the device's time zone, not as a 24 hour span.
        return profile.qotdAnswerDate?.let { dayOf(it) == dayOf(Date()) } ?: false
    }

    /**
     * Today's question is answered: its reminder waits until tomorrow, and stops once the user has no more.
     */
    fun markGoalAsComplete(profile: UserAppMetadata, prefs: Preferences) {
        // Nothing changes while question of the day reminders are off.
        if (!profile.isQuestionsOfTheDay) return
        if (profile.hasDoneAllTheQotds(prefs)) {
            ScheduledNotificationJob.cancel(NotificationScheduler.TAG_QOTD_REMINDER)
        } else {
            NotificationScheduler.scheduleQotdReminder(profile, 1)
        }
    }

    /**
     * Days in a row, up to today or yesterday, with an answered question of the day.
     */
    fun currentStreak(records: List<QuestionRecord>): Int {
        // Several answers on one day count once. Records without a qotdDate are ignored.
        val days = records.mapNotNull { it.metric.qotdDate }.map { dayOf(it) }.toSet()
        val day = Calendar.getInstance()
        // A streak not yet extended today still counts from yesterday. For example, answered on
        // the three days before today but not today gives 3.
        if (!days.contains(dayOf(day.time))) {
            day.add(Calendar.DAY_OF_YEAR, -1)
        }
        var streak = 0
        while (days.contains(dayOf(day.time))) {
            streak++
            day.add(Calendar.DAY_OF_YEAR, -1)
        }
        return streak
    }

    private fun dayOf(date: Date): Int {
        val calendar = Calendar.getInstance().apply { time = date }
        // Year times 1000 plus day of year (at most 366) gives each day its own number, e.g. day
        // 40 of year Y gives Y*1000 + 40.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
    }
}
