/*
 * Shares one Moshi instance, built on first get. It reads dates as RFC 3339 strings, with null
 * allowed, and Kotlin classes by reflection.
 */
package com.cyriro.shared

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

object MoshiProvider {
    private val moshi: Moshi by lazy {
        Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            .add(KotlinJsonAdapterFactory())
            .build()
    }

    fun get(): Moshi = moshi
}
