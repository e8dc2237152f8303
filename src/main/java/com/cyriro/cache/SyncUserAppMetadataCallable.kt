package com.cyriro.cache

import g.c.q
import java.util.concurrent.Callable

internal object SyncUserAppMetadataCallable : Callable<q<Boolean>> {
    override fun call(): q<Boolean> {
        try {
            val startTime = System.currentTimeMillis()
            val user = SessionManager.currentUser
            if (user != null) {
                val metadata = SessionManager.fetchUserAppMetadataFor(user).a()
                val appMetadata: UserAppMetadata? = metadata.a()
                if (appMetadata != null) {
                    SessionManager.userAppMetadata = appMetadata
                    appMetadata.pinInBackground("UserAppMetadata")
                }
                p.a.a.a("PerfMatters")
                p.a.a.a("Sync user app metadata - " + (System.currentTimeMillis() - startTime) + "ms")
                return q.a(true)
            }
            throw NullPointerException()
        } catch (e: Exception) {
            p.a.a.a(e)
            return q.a(false)
        }

    }
}
