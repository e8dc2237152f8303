package com.cyriro.cache

import com.parse.ParseException
import com.cyriro.App
import com.cyriro.exceptions.NoUserException
import f.b.g.c_2
import g.c.q
import java.util.concurrent.Callable

internal object FetchUserExamMetadataCallable : Callable<q<c_2<UserExamMetadata>>> {
    @Throws(ParseException::class, NoUserException::class)
    override fun call(): q<c_2<UserExamMetadata>> {
        val user = SessionManager.currentUser
        val examGuid = App.get().brandConfigHelper.examGuid
        if (user != null && examGuid != null) {
            val query = UserExamMetadata.queryForUserApp(user, examGuid)
            try {
                return q.a<c_2<UserExamMetadata>>(c_2(query.first))
            } catch (e: ParseException) {
                if (e.code == ParseException.OBJECT_NOT_FOUND) {
                    return q.a<c_2<UserExamMetadata>>(c_2())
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
