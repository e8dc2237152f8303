/*
 * Room type converters between a list of strings and its JSON text. Both directions share one
 * Moshi adapter, which is built the first time it is used.
 */
package com.cyriro.data

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class StringListConverter {
    companion object {
        val lazyAdapter = lazy {
            val types = Types.newParameterizedType(List::class.java, String::class.java)
            Moshi.Builder().build().adapter<List<String>>(types)
        }
    }

    @TypeConverter
    fun parseStringList(s: String?): List<String> {
        // A null column, or JSON text that parses to null, gives an empty list. Malformed JSON
        // makes Moshi throw.
        if (s != null) return lazyAdapter.value.fromJson(s) ?: listOf()
        return listOf()
    }

    @TypeConverter
    fun toJson(someObjects: List<String>): String {
        return lazyAdapter.value.toJson(someObjects)
    }
}
