/*
 * Re-fetches the Parse current user from the server. It emits true on success and also when no
 * user exists. Any exception is logged and emitted as false.
 */
package com.cyriro.cache

import com.parse.ParseUser
import io.reactivex.Single
import java.util.concurrent.Callable
import timber.log.Timber

internal object RefreshUserCallable : Callable<Single<Boolean>> {
    override fun call(): Single<Boolean> {
        return try {
            ParseUser.getCurrentUser()?.fetch()
            Single.just(true)
        } catch (e: Exception) {
            Timber.e(e)
            Single.just(false)
        }
    }
}
