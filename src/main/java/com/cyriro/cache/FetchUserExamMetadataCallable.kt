/*
 * Finds the exam metadata for the in-memory current user and the brand's configured exam GUID, and
 * emits the first match wrapped in Optional. No matching row gives an empty Optional rather than
 * an error. Other Parse failures, and a missing user or GUID, surface as errors through
 * Single.defer.
 */
package com.cyriro.cache

import com.parse.ParseException
import com.cyriro.App
import com.cyriro.exceptions.NoUserException
import io.reactivex.Single
import java.util.concurrent.Callable
import lib.common.util.Optional

internal object FetchUserExamMetadataCallable : Callable<Single<Optional<UserExamMetadata>>> {
    @Throws(ParseException::class, NoUserException::class)
    override fun call(): Single<Optional<UserExamMetadata>> {
        // Reads the field directly without calling restoreCurrentUser, so a user not yet restored
        // counts as absent here.
        val user = SessionManager.currentUser
        val examGuid = App.instance.brandConfigHelper.examGuid
        if (user != null && examGuid != null) {
            val query = UserExamMetadata.queryForUserExam(user, examGuid)
            try {
                return Single.just<Optional<UserExamMetadata>>(Optional(query.first))
            } catch (e: ParseException) {
                if (e.code == ParseException.OBJECT_NOT_FOUND) {
                    return Single.just<Optional<UserExamMetadata>>(Optional())
                } else {
                    throw e
                }
            }

        } else if (user == null) {
            throw NoUserException()
        } else {
            throw IllegalStateException("No examGuid when fetching UserExamMetadata.")
        }
    }
}
