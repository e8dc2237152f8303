package com.cyriro.cache

import com.cyriro.App

/**
 * Base class for repositories. Provides access to common fields.
 */

abstract class BaseRepository {

    protected val appId: String
        get() = App.instance.syncManager.appId

    /**
     * Throws NullPointerException when no user can be restored, so use it only while signed in.
     */
    protected val currentUser: AppUser
        get() = SessionManager.restoreCurrentUser()!!

    protected val currentProfile: UserAppMetadata
        get() = SessionManager.getUserAppMetadata()!!

    // Resets local state.
    open fun reset() {

    }
}
