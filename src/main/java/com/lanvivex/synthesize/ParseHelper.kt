/*
 * Thin wrapper over the Parse SDK. Two methods delegate to ParseExtended, and saveAllEventually
 * calls saveEventually once for each object, in list order.
 */
package com.lanvivex.synthesize

import com.parse.ParseExtended
import com.parse.ParseObject
import com.parse.ParseUser

object ParseHelper {
    fun isParseInitialized(): Boolean {
        return ParseExtended.hasParseBeenInitialized()
    }

    fun getUserAuthData(user: ParseUser): Map<String, Map<String, String>> {
        return ParseExtended.getUserAuthData(user)
    }

    fun <T : ParseObject> saveAllEventually(objects: List<T>) {
        for (obj in objects) {
            obj.saveEventually()
        }
    }
}
