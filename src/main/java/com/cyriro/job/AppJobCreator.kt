/*
 * Maps a job tag to a new job instance for the job library, and returns null for tags it does not
 * know.
 */
package com.cyriro.job

import com.cyriro.platform.NotificationScheduler
import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

/**
 * Creates the app's jobs from the tags they are scheduled with.
 */
class AppJobCreator : JobCreator {

    override fun create(tag: String): Job? {
        // Tags must match the strings the jobs are scheduled with; PassFailPromptJob answers to
        // "PromptPassFailJob", not to its class name.
        return when (tag) {
            "CreateAccountReminderJob" -> CreateAccountReminderJob()
            "DailySyncJob" -> DailySyncJob()
            "PromptPassFailJob" -> PassFailPromptJob()
            "SyncAfterExamJob" -> SyncAfterExamJob()
            "SyncAllJob" -> SyncAllJob()
            "TransferImagesJob" -> TransferImagesJob()
            NotificationScheduler.TAG_STUDY_REMINDER, NotificationScheduler.TAG_QOTD_REMINDER -> ScheduledNotificationJob()
            else -> null
        }
    }
}
