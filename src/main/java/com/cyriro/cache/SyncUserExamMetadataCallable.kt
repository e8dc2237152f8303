/*
 * Exam-metadata counterpart of the app sync. It blocks on FetchUserExamMetadataCallable, then
 * caches and background-pins any result under "UserExamMetadata". Every exception, including a
 * missing user or exam GUID, becomes false.
 */
package com.cyriro.cache

import io.reactivex.Single
import java.util.concurrent.Callable
import timber.log.Timber

internal object SyncUserExamMetadataCallable : Callable<Single<Boolean>> {
    override fun call(): Single<Boolean> {
        return try {
            val startTime = System.currentTimeMillis()
            val result = SessionManager.fetchUserExamMetadata().blockingGet()
            val examMetadata: UserExamMetadata? = result.get()
            if (examMetadata != null) {
                SessionManager.userExamMetadata = examMetadata
                examMetadata.pinInBackground("UserExamMetadata")
            }
            // Timber.tag applies only to the next log call, so it must directly precede Timber.d.
            Timber.tag("PerfMatters")
            Timber.d("Sync user exam metadata - " + (System.currentTimeMillis() - startTime) + "ms")
            Single.just(true)
        } catch (e: Exception) {
            Timber.e(e)
            Single.just(false)
        }

    }
}
