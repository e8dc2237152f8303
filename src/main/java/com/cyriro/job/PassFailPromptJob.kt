/*
 * Prompts the user about a pass or fail result. When run, the job sets the preference flag and
 * shows a notification. The scheduler replaces any pending request with a new one under the same
 * tag.
 */
package com.cyriro.job

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.clepbiology.R
import com.cyriro.platform.NotificationHelper
import java.util.concurrent.TimeUnit

class PassFailPromptJob : Job() {

    override fun onRunJob(params: Params): Result {
        App.getInstance().prefs.shouldPromptPassFail = true

        NotificationHelper.instance.showNotification(context,
                context.getString(R.string.pass_exam_title),
                context.getString(R.string.pass_exam_message),
                "PromptPassFailJob")

        return Result.SUCCESS
    }

    companion object Scheduler {

        fun schedule(delay: Long) {
            // The window stays open six hours, so a delay of 2 hours gives a run between 2 and 8
            // hours from now.
            val endDelay = delay + TimeUnit.HOURS.toMillis(6)

            cancel()

            JobRequest.Builder("PromptPassFailJob")
                    .setExecutionWindow(delay, endDelay)
                    .build()
                    .schedule()
        }

        private fun cancel() {
            JobManager.instance().cancelAllForTag("PromptPassFailJob")
        }
    }
}
