package com.cyriro.cache

import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import g.c.b
import g.c.e_2
import java.util.concurrent.Callable

internal class RequestPasswordResetCallable(private val email: String) : Callable<e_2> {
    @Throws(ParseException::class, NonEmailUserException::class)
    override fun call(): b {
        val type = ParseCloud.callFunction<String>("userType", mapOf("email" to email))
        if (type != "email") {
            throw NonEmailUserException()
        }
        ParseUser.requestPasswordReset(email)
        return b.c()
    }
}
