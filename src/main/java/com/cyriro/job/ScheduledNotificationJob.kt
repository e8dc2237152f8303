/*
 * Shows notifications at a chosen time and can repeat them. Schedule stores the title, message and
 * frequency in the request extras under the caller's tag. Each run shows the notification and, for
 * a repeating frequency, schedules itself again under the same tag. Calling cancel with that tag
 * ends the chain.
 */
package com.cyriro.job

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.cyriro.platform.NotificationHelper
import timber.log.Timber
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ScheduledNotificationJob : Job() {

    override fun onRunJob(params: Params): Result {
        val tag = params.tag
        val title = params.extras.getString(KEY_TITLE, null)
        val message = params.extras.getString(KEY_MESSAGE, null)

        // If the tag or either extra is missing, nothing is shown and the chain stops.
        if (tag != null && title != null && message != null) {
            NotificationHelper.instance.showNotification(context, title, message, tag)

            val frequency = params.extras.getInt(KEY_FREQUENCY, FREQUENCY_NONE)
            if (frequency != FREQUENCY_NONE) {
                val nextCalendar = Calendar.getInstance()

                // Monthly means 30 days, not a calendar month. An unknown value adds nothing, so
                // the time stays at now and schedule pushes it 24 hours ahead.
                when (frequency) {
                    FREQUENCY_DAILY -> nextCalendar.add(Calendar.DAY_OF_YEAR, 1)
                    FREQUENCY_WEEKLY -> nextCalendar.add(Calendar.DAY_OF_YEAR, 7)
                    FREQUENCY_MONTHLY -> nextCalendar.add(Calendar.DAY_OF_YEAR, 30)
                }

                Scheduler.schedule(tag, title, message, nextCalendar, frequency)
            }
        }

        return Result.SUCCESS
    }

    companion object Scheduler {
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_FREQUENCY = "frequency"

        const val FREQUENCY_NONE = 0
        const val FREQUENCY_DAILY = 1
        const val FREQUENCY_WEEKLY = 2
        const val FREQUENCY_MONTHLY = 3

        fun schedule(tag: String, title: String, message: String, at: Calendar, frequency: Int) {
            val bundle = PersistableBundleCompat().apply {
                putString(KEY_TITLE, title)
                putString(KEY_MESSAGE, message)
                putInt(KEY_FREQUENCY, frequency)
            }

            val currTime = Calendar.getInstance()

            var startMillis = at.timeInMillis - currTime.timeInMillis

            // For example, a target of 08:00 when it is 09:30 gives -1.5 hours; adding 24 makes
            // 22.5 hours, which is the next 08:00. The day is added only once.
            if (startMillis <= 0) {
                Timber.d("Time is before now, adding a day")
                startMillis += TimeUnit.HOURS.toMillis(24)
            }

            JobRequest.Builder(tag)
                    .setExtras(bundle)
                    .setExact(startMillis)
                    .build()
                    .schedule()
        }

        fun cancel(tag: String) {
            JobManager.instance().cancelAllForTag(tag)
        }
    }
}
