package com.lanvivex.synthesize

import com.parse.ParseObject

/**
 * Returns a list that corresponds to the given key in this ParseObject.
 * If the ParseObject contains the key, the list is set to the key's list or an empty list.
 * If the ParseObject doesn't contain the key, an empty list is used.
 */
fun <T> ParseObject.getListOrEmpty(key: String): MutableList<T> {
    return if (this.containsKey(key)) {
        // A key holding null or a non-list value yields a fresh empty list.
        this.getList<T>(key) ?: mutableListOf()
    } else {
        mutableListOf()
    }
}

/**
 * Removes the given object from the given key.
 */
fun <T> ParseObject.removeFromList(key: String, o: T) {
    val list = this.getListOrEmpty<T>(key)
    // Only the first equal element is removed, and the list is stored back even if unchanged.
    list.remove(element = o)
    this.put(key, list)
}

/**
 * Adds the given object to the given key.
 */
fun <T> ParseObject.addToList(key: String, o: T) {
    val list = this.getListOrEmpty<T>(key)
    list.add(element = o)
    this.put(key, list)
}
