package com.cyriro.cache

import com.parse.ParseException
import g.c.q
import java.util.concurrent.Callable

internal class UsernameExistsCallable(private val username: String) : Callable<q<Boolean>> {
    @Throws(ParseException::class)
    override fun call(): q<Boolean> {
        val existingEmailAccount = SessionManager.callHasAccountForEmail(username)
        return q.a<Boolean>(existingEmailAccount != null)
    }
}
