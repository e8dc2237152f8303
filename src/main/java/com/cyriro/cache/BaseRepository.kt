package com.cyriro.cache

import com.cyriro.App

/**
 * Base class for repositories. Provides access to common fields.
 */

abstract class BaseRepository {

    protected val appId: String
        get() = App.getInstance().cyriRo.appId

    protected val currentUser: AppUser
        get() = UserRepository.getCurrentUser()!!

    protected val currentProfile: UserAppMetadata
        get() = UserRepository.getCurrentProfile()!!

    // Resets local state.
    open fun reset() {

    }
}
