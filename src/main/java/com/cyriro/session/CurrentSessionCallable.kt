/*
 * Blocks to read cached question metadata and, when present, blocks again while the sync manager
 * checks the remote version, then returns an already completed Completable.
 */
package com.cyriro.session

import com.cyriro.App
import com.cyriro.cache.QuestionCache
import io.reactivex.Completable
import io.reactivex.CompletableSource
import java.util.concurrent.Callable

internal object CurrentSessionCallable: Callable<CompletableSource> {

    override fun call(): Completable {
        val metadata = QuestionCache.metadataResult.blockingGet().get()

        if (metadata != null) {
            App.instance.syncManager.checkRemoteVersion(metadata).blockingGet()
        }
        return Completable.complete()
    }
}
