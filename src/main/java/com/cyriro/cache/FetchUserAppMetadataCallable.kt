/*
 * Returns this app's metadata row for the given user, creating one locally if the server has none.
 * A null user throws NoUserException, which Completable and Single defer deliver as an error.
 * Parse errors other than "object not found" propagate unchanged.
 */
package com.cyriro.cache

import com.parse.ParseException
import com.cyriro.exceptions.NoUserException
import com.cyriro.platform.storage.LocalStore
import io.reactivex.Single
import java.util.concurrent.Callable

internal class FetchUserAppMetadataCallable(private val user: AppUser?) : Callable<Single<UserAppMetadata>> {
    @Throws(ParseException::class, NoUserException::class)
    override fun call(): Single<UserAppMetadata> {
        if (user == null) throw NoUserException()
        // An unsaved user has no objectId, so it is saved synchronously first to give the query an
        // id to match.
        if (user.objectId == null) user.save()
        val query = UserAppMetadata.queryForUserApp(user.objectId, SessionManager.getAppId())
        try {
            return Single.just<UserAppMetadata>(query.first)
        } catch (e: ParseException) {
            // query.first signals an empty result with OBJECT_NOT_FOUND. In that case default
            // metadata is stored under the same "UserAppMetadata" label that
            // LoadUserAppMetadataCallable pins from.
            if (e.code == ParseException.OBJECT_NOT_FOUND) {
                val metadata = SessionManager.createUserAppMetadataFor(user)
                LocalStore.save("UserAppMetadata", metadata)
                return Single.just<UserAppMetadata>(metadata)
            } else {
                throw e
            }
        }

    }
}
