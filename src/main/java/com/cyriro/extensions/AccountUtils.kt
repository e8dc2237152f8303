package com.cyriro.extensions

import com.parse.ParseUser
import io.reactivex.Completable

/**
 * Parse logIn throws if the current password is wrong; inside defer that becomes onError, so the
 * new password is never set or saved.
 */
fun ParseUser.changePassword(currentPassword: String, newPassword: String): Completable {
    return Completable.defer {
        // Test by logging in with their current login.
        ParseUser.logIn(username, currentPassword)

        // If login is successful...
        setPassword(newPassword)

        // Save the user to Parse.
        save()

        Completable.complete()
    }
}

/**
 * The username is overwritten with the email too, so the account's login name follows the new
 * address.
 */
fun ParseUser.changeEmail(newEmail: String): Completable {
    return Completable.defer {
        email = newEmail
        username = newEmail

        save()
        Completable.complete()
    }
}
