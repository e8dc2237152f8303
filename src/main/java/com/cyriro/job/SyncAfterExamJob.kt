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
        Timber.a("Running SyncAfterExamJob")

        try {
            SessionManager.ensureMetadata().blockingGet()
            SupportManager.instance.registerUser().blockingGet()

            SessionManager.getUserAppMetadata()?.let { metadata ->
                var modified = false

                if (QuestionMetricCache.instance.isAllAnswered(free = true, classic = false, anonymous = false).blockingGet() && !metadata.isExperiencedAllFreeQuestions) {
                    metadata.isExperiencedAllFreeQuestions = true
                    modified = true
                }

                if (QuestionMetricCache.instance.isAllAnswered(free = true, classic = true, anonymous = false).blockingGet() && !metadata.isExperiencedAllClassicQuestions) {
                    metadata.isExperiencedAllClassicQuestions = true
                    modified = true
                    EventBusHelper.instance.post(AllClassicQuestionsExperienceEvent())
                }

                if (modified) {
                    SessionManager.saveUserAppMetadata(metadata).blockingAwait()
                }
            }
        } catch (ex: Exception) {
            Timber.a(ex)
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
