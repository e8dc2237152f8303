package com.cyriro.cache

import com.parse.ParseException
import com.parse.ParseQuery
import com.cyriro.utils.firstOptional
import f.b.g.c_2
import g.c.q
import java.util.concurrent.Callable

internal object LoadUserAppMetadataCallable : Callable<q<c_2<UserAppMetadata>>> {
    @Throws(ParseException::class)
    override fun call(): q<c_2<UserAppMetadata>> {
        synchronized(SessionManager.lock) {
            if (SessionManager.userAppMetadata == null) {
                val query = ParseQuery.getQuery<UserAppMetadata>("TEUserAppMetadata")
                query.fromPin("UserAppMetadata")
                val metadata = query.firstOptional()
                if (metadata.b()) {
                    SessionManager.userAppMetadata = metadata.a()
                }
                p.a.a.a("Returning pin user app metadata")
                return q.a(metadata)
            }
            p.a.a.a("Returning cached user app metadata")
            return q.a(c_2(SessionManager.userAppMetadata))
        }

    }
}
