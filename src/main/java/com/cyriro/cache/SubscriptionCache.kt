/*
 * Keeps the last fetched subscriptions in memory: fetchSubscriptions refreshes them,
 * getSubscriptions reads them, and clearSubscriptions empties them.
 */
package com.cyriro.cache

import com.parse.ParseException
import io.reactivex.Single

object SubscriptionCache {
    private var subscriptions: List<Subscription> = emptyList()

    fun getSubscriptions(): List<Subscription> {
        return subscriptions
    }

    fun fetchSubscriptions(user: AppUser): Single<List<Subscription>> {
        // The blocking find runs only on subscribe, on the subscribing thread; a ParseException is
        // printed and swallowed, so the Single emits the previous list rather than an error.
        return Single.defer {
            try {
                subscriptions = Subscription.queryForUser(user).find()
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            Single.just(SubscriptionCache.getSubscriptions())
        }
    }

    fun clearSubscriptions() {
        subscriptions = emptyList()
    }
}
