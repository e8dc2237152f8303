/*
 * Returns the app metadata cached in SessionManager. On a cache miss, it reads the first object
 * pinned under "UserAppMetadata" in the local datastore and caches it. No network query is made.
 */
package com.cyriro.cache

import com.parse.ParseException
import com.parse.ParseQuery
import com.cyriro.utils.firstOptional
import io.reactivex.Single
import java.util.concurrent.Callable
import lib.common.util.Optional
import timber.log.Timber

internal object LoadUserAppMetadataCallable : Callable<Single<Optional<UserAppMetadata>>> {
    @Throws(ParseException::class)
    override fun call(): Single<Optional<UserAppMetadata>> {
        // Holding SessionManager.lock keeps the null check and the cache write together for
        // callers on this path.
        synchronized(SessionManager.lock) {
            if (SessionManager.userAppMetadata == null) {
                val query = ParseQuery.getQuery<UserAppMetadata>("TEUserAppMetadata")
                query.fromPin("UserAppMetadata")
                val metadata = query.firstOptional()
                if (metadata.hasValue) {
                    SessionManager.userAppMetadata = metadata.get()
                }
                Timber.d("Returning pin user app metadata")
                // When no pinned copy exists, this returns an empty Optional and the cache stays
                // null, so the next call queries the pin again.
                return Single.just(metadata)
            }
            Timber.d("Returning cached user app metadata")
            return Single.just(Optional(SessionManager.userAppMetadata))
        }

    }
}
