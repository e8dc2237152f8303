package com.cyriro.cache

import g.c.b
import g.c.e_2
import java.util.concurrent.Callable

internal object EnsureMetadataCallable : Callable<e_2> {
    override fun call(): e_2 {
        val result: b
        if (SessionManager.restoreCurrentUser() != null) {
            val userAppMetadata = SessionManager.loadUserAppMetadata().a()
            if (userAppMetadata.b()) {
                SessionManager.userAppMetadata = userAppMetadata.a()
                result = b.c()
            } else {
                result = b.a(Exception("No metadata"))
            }
        } else {
            result = b.a(Exception("No user"))
        }
        return result
    }
}
