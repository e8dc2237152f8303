/*
 * Runs when SessionManager.ensureMetadata finds something missing. It restores the current user,
 * loads the app metadata, and caches any copy it finds. If the user or the metadata is absent, it
 * returns an error Completable instead of completing.
 */
package com.cyriro.cache

import io.reactivex.Completable
import io.reactivex.CompletableSource
import java.util.concurrent.Callable

internal object EnsureMetadataCallable : Callable<CompletableSource> {
    override fun call(): CompletableSource {
        val result: Completable
        if (SessionManager.restoreCurrentUser() != null) {
            // Blocks the calling thread until LoadUserAppMetadataCallable returns the in-memory or
            // pinned copy.
            val userAppMetadata = SessionManager.loadUserAppMetadata().blockingGet()
            if (userAppMetadata.hasValue) {
                SessionManager.userAppMetadata = userAppMetadata.get()
                result = Completable.complete()
            } else {
                result = Completable.error(Exception("No metadata"))
            }
        } else {
            result = Completable.error(Exception("No user"))
        }
        return result
    }
}
