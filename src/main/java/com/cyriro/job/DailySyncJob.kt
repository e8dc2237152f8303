package com.cyriro.job

import com.evernote.android.job.DailyJob
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import java.util.concurrent.TimeUnit

abstract class DailySyncJob : DailyJob() {

    companion object Scheduler {

        fun schedule() {
            // window of the day, in millis after midnight
            val delay = TimeUnit.HOURS.toMillis(1)
            val endDelay = TimeUnit.HOURS.toMillis(6)

            DailyJob.schedule(JobRequest.Builder("DailySyncJob"), delay, endDelay)
        }

        fun isScheduled(): Boolean {
            return JobManager.instance().getAllJobsForTag("DailySyncJob").isNotEmpty()
        }
    }
}
