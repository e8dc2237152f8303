package com.cyriro.cache

import com.parse.ParseException
import com.cyriro.exceptions.NoUserException
import com.cyriro.helpers.LocalStore
import g.c.q
import java.util.concurrent.Callable

internal class FetchUserAppMetadataCallable(private val user: User?) : Callable<q<UserAppMetadata>> {
    @Throws(ParseException::class, NoUserException::class)
    override fun call(): q<UserAppMetadata> {
        if (user == null) throw NoUserException()
        if (user.objectId == null) user.save()
        val query = UserAppMetadata.query(user.objectId, SessionManager.getDeviceId())
        try {
            return q.a<UserAppMetadata>(query.first)
        } catch (e: ParseException) {
            if (e.code == ParseException.OBJECT_NOT_FOUND) {
                val metadata = SessionManager.getUserAppMetadataFor(user)
                LocalStore.saveObject("UserAppMetadata", metadata)
                return q.a<UserAppMetadata>(metadata)
            } else {
                throw e
            }
        }

    }
}
