package com.cyriro.platform

import com.cyriro.cache.AppUser
import timber.log.Timber

/**
 * Keeps which user the current session belongs to, from login to logout.
 */
object SessionTracker {

    /**
     * Null before initialize and after clear. Only this object sets it.
     */
    var userId: String? = null
        private set

    fun initialize(user: AppUser) {
        userId = user.objectId
        Timber.d("Session of user $userId")
    }

    fun clear() {
        userId = null
    }
}
