package com.cyriro.utils

import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import io.reactivex.Single
import lib.common.util.Optional

/**
 * The first object that matches this query, or an empty Optional when there is none.
 */
fun <T : ParseObject> ParseQuery<T>.firstOptional(): Optional<T> {
    // first throws OBJECT_NOT_FOUND when nothing matches, which becomes an empty Optional. Other
    // Parse errors are rethrown.
    return try {
        Optional(first)
    } catch (e: ParseException) {
        if (e.code == ParseException.OBJECT_NOT_FOUND) Optional() else throw e
    }
}

/**
 * The blocking query runs on each subscription, and its errors reach onError.
 */
fun <T : ParseObject> ParseQuery<T>.firstOptionalAsSingle(): Single<Optional<T>> = Single.fromCallable { firstOptional() }
