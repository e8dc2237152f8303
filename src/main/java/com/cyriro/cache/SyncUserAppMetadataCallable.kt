/*
 * Fetches the current user's app metadata from the server, then caches it in SessionManager and
 * pins it in the background under "UserAppMetadata". Elapsed time is logged. Every exception is
 * logged and turned into false.
 */
package com.cyriro.cache

import io.reactivex.Single
import java.util.concurrent.Callable
import timber.log.Timber

internal object SyncUserAppMetadataCallable : Callable<Single<Boolean>> {
    override fun call(): Single<Boolean> {
        try {
            val startTime = System.currentTimeMillis()
            val user = SessionManager.currentUser
            if (user != null) {
                val metadata = SessionManager.fetchUserAppMetadataFor(user).blockingGet()
                // If get() yields null, the cached and pinned copies stay unchanged and the result
                // is still true.
                val appMetadata: UserAppMetadata? = metadata.get()
                if (appMetadata != null) {
                    SessionManager.userAppMetadata = appMetadata
                    appMetadata.pinInBackground("UserAppMetadata")
                }
                Timber.tag("PerfMatters")
                Timber.d("Sync user app metadata - " + (System.currentTimeMillis() - startTime) + "ms")
                return Single.just(true)
            }
            // Reached only without a current user; the catch below converts it into false.
            throw NullPointerException()
        } catch (e: Exception) {
            Timber.e(e)
            return Single.just(false)
        }

    }
}
