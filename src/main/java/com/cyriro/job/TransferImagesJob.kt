/*
 * Transfers images for a version in the background. Schedule puts the version into the extras and
 * starts the job at once, and the run reads it back and syncs images for it.
 */
package com.cyriro.job

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.cyriro.App
import timber.log.Timber

class TransferImagesJob : Job() {

    override fun onRunJob(params: Params): Result {
        val version = params.extras.getString(KEY_VERSION, null)

        if (version != null) {
            Timber.d("Starting transfer of images for version: " + version)

            // blockingGet yields an error object or null. An error is only logged, and the job
            // reports success, as it also does when no version is present.
            val err = App.getInstance().versionChecker.syncImages(version).blockingGet()
            if (err != null) {
                Timber.e(err)
            }
        }

        return Result.SUCCESS
    }

    companion object Scheduler {

        private const val KEY_VERSION = "version"

        fun schedule(version: String) {
            val bundle = PersistableBundleCompat().apply {
                putString(KEY_VERSION, version)
            }

            JobRequest.Builder("TransferImagesJob")
                    .setExtras(bundle)
                    .startNow()
                    .build()
                    .schedule()
        }
    }
}
