/*
 * Logs in with the typed name and password. A plain login failure falls back to treating the typed
 * value as an email. The fallback looks up the owning account's username through
 * hasAccountForEmail and logs in with that name. If that account's username isn't an email, it is
 * migrated to email login.
 */
package com.cyriro.cache

import android.content.Context
import com.parse.ParseException
import com.parse.ParseUser
import com.cyriro.exceptions.NetworkException
import com.cyriro.platform.NetworkChecker
import com.cyriro.extensions.EmailValidator
import io.reactivex.Single
import java.util.concurrent.Callable

internal class LogInCallable(
    private val context: Context,
    private val username: String,
    private val password: String
) : Callable<Single<AppUser>> {
    @Throws(ParseException::class, NetworkException::class)
    override fun call(): Single<AppUser> {
        // Checks for a network connection up front, so a device without one gets NetworkException
        // instead of a Parse failure.
        if (!NetworkChecker.isConnected(context)) {
            throw NetworkException()
        }

        val user: AppUser
        try {
            user = ParseUser.logIn(username, password) as AppUser
        } catch (e: ParseException) {
            // Returns the username registered for this email, or null when no account uses it.
            val existingEmailAccount = SessionManager.callHasAccountForEmail(username)
            if (existingEmailAccount == null) {
                throw ParseException(ParseException.EMAIL_NOT_FOUND, "Email not found")
            } else {
                // The lookup points back to the same name, so the first login failed for another
                // reason, such as a wrong password, and that error is rethrown.
                if (existingEmailAccount == username) throw e
                val user = ParseUser.logIn(existingEmailAccount, password)
                // Example: the email maps to username "legacy1". After login as legacy1, the
                // username and email both become the lowercased email and are saved.
                if (!EmailValidator.isValidEmail(existingEmailAccount)) {
                    user.email = username.lowercase()
                    user.username = username.lowercase()
                    user.save()
                }

                return Single.just<AppUser>(user as AppUser)
            }
        }

        return Single.just<AppUser>(user)
    }
}
