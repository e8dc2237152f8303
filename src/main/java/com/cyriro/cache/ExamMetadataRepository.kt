/*
 * Caches one ExamMetadata for the current app in memory. fetchMetadata defers the lookup until
 * subscription: the first call queries Parse synchronously and stores the result, and later calls
 * reuse it until reset clears it.
 */
package com.cyriro.cache

import java.util.concurrent.Callable
import io.reactivex.Single

object ExamMetadataRepository : BaseRepository() {

    private var cachedMetadata: ExamMetadata? = null
    private val lock = Any()

    fun peekCachedMetadata(): ExamMetadata? {
        return cachedMetadata
    }

    fun fetchMetadata(): Single<ExamMetadata> {
        return Single.defer(FetchExamMetadataCallable)
    }

    override fun reset() {
        super.reset()
        cachedMetadata = null
    }

    private object FetchExamMetadataCallable : Callable<Single<ExamMetadata>>{
        override fun call(): Single<ExamMetadata> {
            // Holding the lock across the query stops concurrent first fetches from sending
            // duplicate queries.
            synchronized(lock) {
                val current = cachedMetadata
                if (current == null) {
                    val metadata = ExamMetadata.queryByAppId(appId).first
                    cachedMetadata = metadata
                    return Single.just(metadata)
                } else {
                    return Single.just(current)
                }
            }
        }
    }
}
