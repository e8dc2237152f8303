/*
 * Asks the "userType" cloud function how this email's account signs in. Only the answer "email"
 * triggers Parse's password-reset mail. Any other answer, null included, throws
 * NonEmailUserException.
 */
package com.cyriro.cache

import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import io.reactivex.Completable
import io.reactivex.CompletableSource
import java.util.concurrent.Callable

internal class RequestPasswordResetCallable(private val email: String) : Callable<CompletableSource> {
    @Throws(ParseException::class, NonEmailUserException::class)
    override fun call(): Completable {
        val type = ParseCloud.callFunction<String>("userType", mapOf("email" to email))
        if (type != "email") {
            throw NonEmailUserException()
        }
        ParseUser.requestPasswordReset(email)
        return Completable.complete()
    }
}
