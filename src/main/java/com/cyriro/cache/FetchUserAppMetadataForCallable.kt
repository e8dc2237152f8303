package com.cyriro.cache

import com.cyriro.utils.firstOptionalAsSingle
import f.b.g.c_2
import g.c.q
import java.util.concurrent.Callable

internal class FetchUserAppMetadataForCallable(private val user: User) : Callable<q<c_2<UserAppMetadata>>> {
    override fun call(): q<c_2<UserAppMetadata>> {
        val query = UserAppMetadata.query(user.objectId, SessionManager.getDeviceId())
        return query.firstOptionalAsSingle()
    }
}
