package com.cyriro.cache

import g.c.q
import java.util.concurrent.Callable

internal object SyncUserExamMetadataCallable : Callable<q<Boolean>> {
    override fun call(): q<Boolean> {
        return try {
            val startTime = System.currentTimeMillis()
            val result = SessionManager.fetchUserExamMetadata().a()
            val examMetadata: UserExamMetadata? = result.a()
            if (examMetadata != null) {
                SessionManager.userExamMetadata = examMetadata
                examMetadata.pinInBackground("UserExamMetadata")
            }
            p.a.a.a("PerfMatters")
            p.a.a.a("Sync user exam metadata - " + (System.currentTimeMillis() - startTime) + "ms")
            q.a(true)
        } catch (e: Exception) {
            p.a.a.a(e)
            q.a(false)
        }

    }
}
