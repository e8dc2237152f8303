package com.cyriro.cache

import com.cyriro.helpers.LocalStore
import g.c.q
import java.util.concurrent.Callable

internal class SignUpCallable(
    private val username: String,
    private val email: String?,
    private val password: String
) : Callable<q<User>> {
    override fun call(): q<User> {
        val user = User()
        user.username = username
        email?.let { user.email = it }
        user.password = password
        val task = user.signUpInBackground()
        task.i()
        task.b()?.let { throw it }
        LocalStore.saveObject(user)
        SessionManager.currentUser = user
        val userAppMetadata = SessionManager.getUserAppMetadataFor(user)
        LocalStore.saveObject("UserAppMetadata", userAppMetadata)
        SessionManager.userAppMetadata = userAppMetadata
        LocalStore.saveUser(user)
        return q.a<User>(user)

    }
}
