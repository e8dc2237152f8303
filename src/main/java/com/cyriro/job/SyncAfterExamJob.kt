/*
 * After an exam, refreshes user metadata and registers the user. It then marks metadata flags once
 * all free questions, or all free and classic questions, have been answered. Each flag is set only
 * while it is still false, so the classic event is posted only when that flag first turns true.
 * The metadata is saved only when a flag changed.
 */
package com.cyriro.job

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager
import com.cyriro.event.AllClassicQuestionsExperienceEvent
import com.cyriro.platform.EventBusHelper
import com.cyriro.platform.SupportManager
import timber.log.Timber

class SyncAfterExamJob : Job() {

    override fun onRunJob(params: Params): Result {
        Timber.d("Running SyncAfterExamJob")

        try {
            // Metadata is ensured first so that getUserAppMetadata below has something to return.
            // A null result skips the flag checks.
            SessionManager.ensureMetadata().blockingGet()
            SupportManager.registerUser().blockingGet()

            SessionManager.getUserAppMetadata()?.let { metadata ->
                var modified = false

                if (QuestionMetricCache.isAllAnswered(free = true, classic = false, ultimate = false).blockingGet() && !metadata.isExperiencedAllFreeQuestions) {
                    metadata.isExperiencedAllFreeQuestions = true
                    modified = true
                }

                if (QuestionMetricCache.isAllAnswered(free = true, classic = true, ultimate = false).blockingGet() && !metadata.isExperiencedAllClassicQuestions) {
                    metadata.isExperiencedAllClassicQuestions = true
                    modified = true
                    EventBusHelper.post(AllClassicQuestionsExperienceEvent())
                }

                if (modified) {
                    SessionManager.saveUserAppMetadata(metadata)
                }
            }
        } catch (ex: Exception) {
            // Errors are only logged, and the job reports success either way.
            Timber.e(ex)
        }

        return Result.SUCCESS
    }

    companion object Scheduler {

        fun schedule() {
            JobRequest.Builder("SyncAfterExamJob")
                    .startNow()
                    .build()
                    .schedule()
        }
    }
}
