package com.cyriro.cache

import com.parse.ParseUser
import g.c.q
import java.util.concurrent.Callable

internal object RefreshUserCallable : Callable<q<Boolean>> {
    override fun call(): q<Boolean> {
        return try {
            ParseUser.getCurrentUser()?.fetch()
            q.a(true)
        } catch (e: Exception) {
            p.a.a.a(e)
            q.a(false)
        }
    }
}
