/*
 * Runs a one-off sync of all data, followed by user registration, started right away. When
 * offline, it does nothing and reports success. Unlike the daily sync, an exception makes the run
 * report failure.
 */
package com.cyriro.job

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.platform.NetworkChecker
import com.cyriro.platform.SupportManager
import timber.log.Timber

class SyncAllJob : Job() {

    override fun onRunJob(params: Params): Result {
        Timber.d("Running SyncAllJob")

        // Both calls block the job thread until they finish.
        if (NetworkChecker.isConnected(context)) {
            try {
                App.getInstance().syncManager.syncAll().blockingGet()
                SupportManager.registerUser().blockingGet()
            } catch (ex: Exception) {
                return Result.FAILURE
            }
        }

        return Result.SUCCESS
    }

    companion object Scheduler {

        fun schedule() {
            JobRequest.Builder("SyncAllJob")
                    .startNow()
                    .build()
                    .schedule()
        }
    }
}
