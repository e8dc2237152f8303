package com.cyriro.cache

import android.content.Context
import com.parse.ParseException
import com.parse.ParseUser
import com.cyriro.exceptions.NetworkException
import com.cyriro.platform.NetworkChecker
import com.cyriro.extensions.EmailValidator
import g.c.q
import java.util.concurrent.Callable

internal class LogInCallable(
    private val context: Context,
    private val username: String,
    private val password: String
) : Callable<q<User>> {
    @Throws(ParseException::class, NetworkException::class)
    override fun call(): q<User> {
        if (!NetworkChecker.isOnline(context)) {
            throw NetworkException()
        }

        val user: User
        try {
            user = ParseUser.logIn(username, password) as User
        } catch (e: ParseException) {
            val existingEmailAccount = SessionManager.callHasAccountForEmail(username)
            if (existingEmailAccount == null) {
                throw ParseException(ParseException.EMAIL_NOT_FOUND, "Email not found")
            } else {
                if (existingEmailAccount == username) throw e
                val user = ParseUser.logIn(existingEmailAccount, password)
                if (!EmailValidator.isValidEmail(existingEmailAccount)) {
                    user.email = existingEmailAccount.toLowerCase()
                    user.username = existingEmailAccount.toLowerCase()
                    user.save()
                }

                return q.a<User>(user as User)
            }
        }

        return q.a<User>(user)
    }
}
