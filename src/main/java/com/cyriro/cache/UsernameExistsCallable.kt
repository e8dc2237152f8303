/*
 * Passes the given string to the hasAccountForEmail cloud function. It emits true when a username
 * comes back and false when the result is null.
 */
package com.cyriro.cache

import com.parse.ParseException
import io.reactivex.Single
import java.util.concurrent.Callable

internal class UsernameExistsCallable(private val username: String) : Callable<Single<Boolean>> {
    @Throws(ParseException::class)
    override fun call(): Single<Boolean> {
        val existingEmailAccount = SessionManager.callHasAccountForEmail(username)
        return Single.just<Boolean>(existingEmailAccount != null)
    }
}
