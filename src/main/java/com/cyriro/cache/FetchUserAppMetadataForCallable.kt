/*
 * Runs the same user-and-app query as FetchUserAppMetadataCallable, but leaves the no-match case
 * to firstOptionalAsSingle and does not create default metadata.
 */
package com.cyriro.cache

import com.cyriro.utils.firstOptionalAsSingle
import io.reactivex.Single
import java.util.concurrent.Callable
import lib.common.util.Optional

internal class FetchUserAppMetadataForCallable(private val user: AppUser) : Callable<Single<Optional<UserAppMetadata>>> {
    override fun call(): Single<Optional<UserAppMetadata>> {
        val query = UserAppMetadata.queryForUserApp(user.objectId, SessionManager.getAppId())
        return query.firstOptionalAsSingle()
    }
}
