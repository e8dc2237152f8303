/*
 * Runs the account flows against the Parse Server whose mail log sits under stubs/parse-server.
 * Each flow calls SessionManager and then the UserSessionManager hook, in the pairs AuthActivity
 * uses. After each flow, the tests check the login state in every place it is kept: Parse's
 * current user, SessionManager.currentUser, the stored session token and the user's app metadata
 * object. Every account gets a fresh address from System.nanoTime(), so tests do not share
 * accounts. The error helpers subscribe on the io scheduler as the screens do and return the
 * single error raised.
 */
package com.cyriro.cache

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import com.cyriro.App
import com.cyriro.data.AppPreferences
import com.cyriro.exceptions.NetworkException
import com.cyriro.platform.SessionTracker
import com.cyriro.platform.UserSessionManager
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val password = "secret-1"
    /**
     * Every call gives a new address, so a test can make two distinct accounts, as the legacy test
     * does.
     */
    private fun newEmail() = "t${System.nanoTime()}@example.com"

    @Before
    fun grantInstallPermissions() {
        // Granted at install on a device; Robolectric grants none by itself.
        shadowOf(App.instance).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
    }

    // As the screens run them: on the io scheduler.
    private fun <T> Single<T>.get(): T = subscribeOn(Schedulers.io()).blockingGet()
    private fun Completable.await() = subscribeOn(Schedulers.io()).blockingAwait()
    /**
     * A Single is reduced to a Completable, so both kinds share one path; errors().single() throws
     * unless exactly one error arrived, so a call that succeeds fails the test.
     */
    private fun Single<*>.error(): Throwable = ignoreElement().error()
    private fun Completable.error(): Throwable = subscribeOn(Schedulers.io()).test().await().errors().single()

    // AuthActivity: create account, then onSignUp
    private fun signUp(username: String, email: String?): AppUser {
        val user = SessionManager.signUp(username, password, email).get()
        UserSessionManager.onSignUp(user).await()
        return user
    }

    // AuthActivity: log in, then onLogin
    private fun logIn(email: String): AppUser {
        val user = SessionManager.logIn(App.instance, email, password).get()
        UserSessionManager.onLogin(user, App.instance.versionChecker).await()
        return user
    }

    // LocalStore saves eventually: wait until the object reached the server.
    private fun awaitSaved(obj: ParseObject) = repeat(100) { if (obj.objectId == null) Thread.sleep(100) }

    // SessionManager's session store (an object: it keeps the prefs of the first App of the test run)
    private val storedToken
        get() = (SessionManager.javaClass.getDeclaredField("sessionStore").apply { isAccessible = true }
                .get(SessionManager) as AppPreferences).sessionToken

    @Test
    fun signUpWithEmailStartsASession() {
        val email = newEmail()
        val user = signUp(email, email)

        // A sign-up must leave the same user in all three holders and a metadata object that links
        // the user's objectId with the brand's appId.
        assertNotNull(user.objectId)
        assertEquals(user, ParseUser.getCurrentUser())
        assertEquals(user, SessionManager.currentUser)
        assertEquals(user.sessionToken, storedToken)
        assertEquals(user.objectId, SessionManager.userAppMetadata!!.getString("userId"))
        assertEquals(App.instance.brandConfigHelper.appId, SessionManager.userAppMetadata!!.getString("appId"))
        assertEquals(AppUser.LoginProvider.EMAIL, user.loginProvider)
        assertNotNull(user.signedUpDate)
    }

    @Test
    fun signUpWithATakenEmailFailsAndKeepsTheSession() {
        val email = newEmail()
        val first = signUp(email, email)
        // Reusing the address as both username and email may trip either server check, so either
        // error code is accepted.
        val error = SessionManager.signUp(email, password, email).error() as ParseException
        assertTrue(error.code == ParseException.USERNAME_TAKEN || error.code == ParseException.EMAIL_TAKEN)
        // The failed sign-up must not replace the current user.
        assertEquals(first, SessionManager.currentUser)
    }

    @Test
    fun logInWithEmailFetchesTheAccountsMetadata() {
        val email = newEmail()
        val created = signUp(email, email)
        val metadata = SessionManager.userAppMetadata!!
        // The metadata is saved eventually; waiting for its objectId before logging out lets the
        // later login find this same object on the server.
        awaitSaved(metadata)
        UserSessionManager.logOut().await()

        // usernameExists works while no one is logged in.
        assertTrue(SessionManager.usernameExists(email).get())
        val user = logIn(email)
        assertEquals(created.objectId, user.objectId)
        assertEquals(user, SessionManager.currentUser)
        assertEquals(metadata.objectId, SessionManager.userAppMetadata!!.objectId)
        assertTrue(SessionManager.userAppMetadata!!.getBoolean("launchedAppBefore"))
    }

    @Test
    fun logInCreatesMetadataForAnAccountWithout() {
        val email = newEmail()
        // The account is made directly through the Parse SDK and dropped with ParseUser.logOut,
        // bypassing SessionManager, so no app metadata exists for it.
        val user = AppUser().apply { username = email; setPassword(password); setEmail(email) }
        user.signUp()
        ParseUser.logOut()

        logIn(email)
        val metadata = SessionManager.userAppMetadata!!
        assertEquals(user.objectId, metadata.getString("userId"))
        // Login creates the missing metadata, starting questionsAnswered at 0.
        assertEquals(0, metadata.getInt("questionsAnswered"))
    }

    @Test
    fun legacyUsernameIsFoundByEmailAndMovedToIt() {
        val email = newEmail()
        // The username is not the email; logging in with the upper-cased email must find the
        // account regardless of case and change the username to the email.
        signUp("legacy${System.nanoTime()}", email)
        UserSessionManager.logOut().await()
        assertEquals(email, logIn(email.toUpperCase()).username)

        // An account whose username already is an email keeps it
        val oldEmail = newEmail()
        val newEmail = newEmail()
        // Here the username is itself an address, one that differs from the account's email;
        // logging in by the email leaves that username as it is.
        signUp(oldEmail, newEmail)
        UserSessionManager.logOut().await()
        assertEquals(oldEmail, logIn(newEmail.toUpperCase()).username)
    }

    @Test
    fun logInErrorsMapToTheAppsErrors() {
        val email = newEmail()
        signUp(email, email)
        UserSessionManager.logOut().await()

        // A wrong password and an unknown email give different Parse codes: OBJECT_NOT_FOUND and
        // EMAIL_NOT_FOUND.
        val wrong = SessionManager.logIn(App.instance, email, "wrong").error() as ParseException
        val unknown = SessionManager.logIn(App.instance, newEmail(), password).error() as ParseException
        assertEquals(ParseException.OBJECT_NOT_FOUND, wrong.code)
        assertEquals(ParseException.EMAIL_NOT_FOUND, unknown.code)
        assertFalse(SessionManager.usernameExists(newEmail()).get())

        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, logIn fails with the app's NetworkException rather than a
        // ParseException.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertTrue(SessionManager.logIn(App.instance, email, password).error() is NetworkException)
    }

    @Test
    fun guestSessionWithoutAnAccount() {
        // An anonymous sign-up has no email and provider NONE, yet still gets metadata tied to its
        // objectId.
        val user = SessionManager.signUpAnonymously().get()
        UserSessionManager.onSignUp(user).await()
        assertNull(user.email)
        assertEquals(AppUser.LoginProvider.NONE, user.loginProvider)
        assertEquals(user.objectId, SessionManager.userAppMetadata!!.getString("userId"))

        SessionManager.currentUser = null // the next launch
        // With the in-memory user cleared, restoreCurrentUser must rebuild the same user from what
        // is stored.
        assertEquals(user.objectId, SessionManager.restoreCurrentUser()!!.objectId)
    }

    @Test
    fun passwordResetIsSentOnlyForEmailAccounts() {
        val email = newEmail()
        signUp(email, email)
        SessionManager.requestPasswordReset(email).await()
        // The server writes the mail after it answers
        val mailed = { File("stubs/parse-server/logs/mail.log").readText().contains("To: $email") }
        // Polls up to 50 × 100 ms, five seconds in all, for the mail to appear in the log.
        repeat(50) { if (!mailed()) Thread.sleep(100) }
        assertTrue(mailed())

        // An address that was never signed up fails with NonEmailUserException.
        assertTrue(SessionManager.requestPasswordReset(newEmail()).error() is NonEmailUserException)
    }

    @Test
    fun logOutClearsTheSession() {
        val email = newEmail()
        signUp(email, email)
        UserSessionManager.logOut().await()
        // The token from the second login is kept so that, after logout, the server can be asked
        // to accept it.
        val token = logIn(email).sessionToken
        UserSessionManager.logOut().await()

        assertNull(ParseUser.getCurrentUser())
        assertNull(SessionManager.currentUser)
        assertNull(SessionManager.userAppMetadata)
        assertNull(storedToken)
        assertNull(SessionTracker.userId)
        // ParseUser.become with the old token fails with INVALID_SESSION_TOKEN, so logout ended
        // the session on the server as well as locally.
        assertEquals(ParseException.INVALID_SESSION_TOKEN, (Single.fromCallable { ParseUser.become(token) }.error() as ParseException).code)
    }
}
