/*
 * Runs a daily background sync. When the device is online, each run syncs all data and then
 * registers the user, blocking the job thread on each call in turn. Errors are only logged. The
 * scheduler books the daily window and can report whether a request exists for the tag.
 */
package com.cyriro.job

import com.cyriro.App
import com.cyriro.platform.NetworkChecker
import com.cyriro.platform.SupportManager
import com.evernote.android.job.DailyJob
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import timber.log.Timber
import java.util.concurrent.TimeUnit

class DailySyncJob : DailyJob() {

    // Syncs once a day like SyncAllJob; a failed day is tried again the next day
    override fun onRunDailyJob(params: Params): DailyJobResult {
        if (NetworkChecker.isConnected(context)) {
            try {
                App.getInstance().syncManager.syncAll().blockingGet()
                SupportManager.registerUser().blockingGet()
            } catch (ex: Exception) {
                Timber.e(ex)
            }
        }
        return DailyJobResult.SUCCESS
    }

    companion object Scheduler {

        fun schedule() {
            // window of the day, in millis after midnight
            val delay = TimeUnit.HOURS.toMillis(1)
            val endDelay = TimeUnit.HOURS.toMillis(6)

            // With delay 1 hour and endDelay 6 hours, the job runs once a day between 01:00 and
            // 06:00.
            DailyJob.schedule(JobRequest.Builder("DailySyncJob"), delay, endDelay)
        }

        fun isScheduled(): Boolean {
            return JobManager.instance().getAllJobRequestsForTag("DailySyncJob").isNotEmpty()
        }
    }
}
