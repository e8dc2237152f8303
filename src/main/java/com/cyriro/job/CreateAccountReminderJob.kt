/*
 * When run, sets the preference that shows the create-account card and reports success; its
 * scheduler only cancels pending requests under the class-name tag.
 */
package com.cyriro.job

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.cyriro.App

class CreateAccountReminderJob : Job() {

    override fun onRunJob(params: Params): Result {
        App.getInstance().prefs.setShowCreateAccountCard(true)
        return Result.SUCCESS
    }

    companion object Scheduler {

        // Only clears any pending job for this tag
        fun schedule() {
            JobManager.instance().cancelAllForTag("CreateAccountReminderJob")
        }
    }
}
