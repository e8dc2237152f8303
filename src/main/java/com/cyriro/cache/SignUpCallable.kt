/*
 * Creates and signs up a new user, waiting on the background task. It then stores the user and
 * fresh default app metadata locally and sets both as the session's current state.
 */
package com.cyriro.cache

import com.cyriro.platform.storage.LocalStore
import io.reactivex.Single
import java.util.concurrent.Callable

internal class SignUpCallable(
    private val username: String,
    private val email: String?,
    private val password: String
) : Callable<Single<AppUser>> {
    override fun call(): Single<AppUser> {
        val user = AppUser()
        user.username = username
        email?.let { user.email = it }
        user.setPassword(password)
        val task = user.signUpInBackground()
        task.waitForCompletion()
        // waitForCompletion only waits, so the task's error is rethrown here before anything is
        // stored locally.
        task.error?.let { throw it }
        LocalStore.saveObject(user)
        val userAppMetadata = SessionManager.createUserAppMetadataFor(user)
        LocalStore.save("UserAppMetadata", userAppMetadata)
        SessionManager.userAppMetadata = userAppMetadata
        SessionManager.saveUser(user)
        return Single.just<AppUser>(user)

    }
}
