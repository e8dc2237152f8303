package com.cyriro.extensions

import androidx.lifecycle.LifecycleOwner
import com.uber.autodispose.CompletableSubscribeProxy
import io.reactivex.Completable

object RxUtils {

    /**
     * [completable] on the io thread, reported on the main thread, disposed with [owner]'s lifecycle.
     */
    fun bind(completable: Completable, owner: LifecycleOwner): CompletableSubscribeProxy {
        // Delegates to the bindToLifecycle extension, so both calls behave the same way.
        return completable.bindToLifecycle(owner)
    }
}
