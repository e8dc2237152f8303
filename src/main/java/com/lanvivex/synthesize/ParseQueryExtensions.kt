package com.lanvivex.synthesize

import com.parse.ParseObject
import com.parse.ParseQuery
import io.reactivex.Single

/**
 * A page shorter than this marks the last one.
 */
private const val PAGE_SIZE = 1000

/**
 * Finds every object that matches this query, page by page past Parse's result limit.
 */
fun <T : ParseObject> ParseQuery<T>.findAll(): List<T> {
    val results = mutableListOf<T>()
    setLimit(PAGE_SIZE)
    do {
        // Skips what is already collected. With 2000 matches this makes three requests, and the
        // last returns empty.
        setSkip(results.size)
        val page = find()
        results.addAll(page)
    } while (page.size == PAGE_SIZE)
    return results
}

/**
 * [findAll] as a Single.
 */
fun <T : ParseObject> ParseQuery<T>.findSingle(): Single<List<T>> = Single.fromCallable { findAll() }
