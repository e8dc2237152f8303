/*
 * Gives typed read-only access to a Parse Subscription record, plus the query that loads one
 * user's subscriptions.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

@ParseClassName("Subscription")
class Subscription : ParseObject() {
    val examGuid: String?
        get() = getString("examGuid")

    /**
     * A plain cast of the pointer; queryForUser includes bundle, so objects from that query carry
     * it fetched.
     */
    val bundle: Bundle?
        get() = get("bundle") as Bundle?

    val willAutoRenew: Boolean
        get() = getBoolean("willAutoRenew")

    val expiresAt: Date?
        get() = getDate("expiresAt")

    companion object {
        // Matches on the user pointer and pulls receipt, bundle and the bundle's exams into the
        // same request, so reading them later needs no extra fetch.
        fun queryForUser(user: AppUser): ParseQuery<Subscription> {
            return ParseQuery.getQuery(Subscription::class.java).apply {
                whereEqualTo("user", user)
                include("receipt")
                include("bundle")
                include("bundle.exams")
            }
        }
    }
}
