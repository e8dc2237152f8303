package com.cyriro.cache

import android.content.Context
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import com.cyriro.App
import com.cyriro.data.AppPreferences
import com.cyriro.helpers.LocalStore
import f.b.g.c_2
import g.c.b
import g.c.q
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * Manages session state, including persisting the current user, access
 * to the user's metadata objects, etc.
 */
object SessionManager {

    internal val lock = Any()

    private val sessionStore = AppPreferences(App.get())

    internal fun getDeviceId(): String {
        return App.get().cyriRo.appId
    }

    internal var currentUser: User? = null
    internal var userAppMetadata: UserAppMetadata? = null
    internal var userExamMetadata: UserExamMetadata? = null

    fun getUserAppMetadata(): UserAppMetadata? {
        return userAppMetadata
    }

    fun getUserExamMetadata(): UserExamMetadata? {
        return userExamMetadata
    }

    fun setUserAppMetadata(metadata: UserAppMetadata?) {
        userAppMetadata = metadata
    }

    fun setUserExamMetadata(metadata: UserExamMetadata?) {
        userExamMetadata = metadata
    }

    fun restoreCurrentUser(): User? {
        // If we don't have the user in memory, pull from CM
        if (currentUser == null) {
            val user = ParseUser.getCurrentUser() as? User
            val sessionToken = sessionStore.sessionToken
            if (user != null) {
                // Ensures that CM user is persisted in memory and session store.
                SessionManager.saveUser(user)
            } else if (sessionToken != null) {
                // If for some reason we don't have a local user, restore
                // one using the persisted session token
                try {
                    p.a.a.a("No local user, restoring from session token")
                    SessionManager.saveUser(ParseUser.become(sessionToken) as User)
                } catch (e: ParseException) {
                    p.a.a.a(e)
                }
            }
        }
        // Returns cached or newly restored current user.
        return currentUser
    }

    /**
     * Saves a user both to memory and the session store.
     */
    fun saveUser(user: User?) {
        if (currentUser?.objectId != user?.objectId) {
            currentUser = user
            sessionStore.sessionToken = user?.sessionToken
        }
    }

    fun signUpAnonymously(): q<User> {
        p.a.a.a("Creating anonymous user")
        val username = UUID.randomUUID().toString()
        val password = UUID.randomUUID().toString()
        return signUp(username, password)
    }

    fun signUp(username: String, password: String, email: String? = null): q<User> {
        return q.a(SignUpCallable(username, email, password))
    }

    fun logIn(context: Context, username: String, password: String): q<User> {
        return q.a(LogInCallable(context, username, password))
    }

    fun requestPasswordReset(email: String): b {
        return b.a(RequestPasswordResetCallable(email))
    }

    fun usernameExists(username: String): q<Boolean> {
        return q.a(UsernameExistsCallable(username))
    }

    fun fetchUserAppMetadata(user: User?): q<UserAppMetadata> {
        return q.a(FetchUserAppMetadataCallable(user))
    }

    fun fetchUserAppMetadataFor(user: User): q<c_2<UserAppMetadata>> {
        return q.a(FetchUserAppMetadataForCallable(user))
    }

    /**
     * Returns the in-memory user app metadata, falling back to the pinned copy.
     */
    fun loadUserAppMetadata(): q<c_2<UserAppMetadata>> {
        return q.a(LoadUserAppMetadataCallable)
    }

    fun fetchUserExamMetadata(): q<c_2<UserExamMetadata>> {
        return q.a(FetchUserExamMetadataCallable)
    }

    fun uploadAvatar(user: User, image: File): b {
        return b.a(UploadAvatarCallable(image, user))
    }

    /**
     * Fetches the current user from the server.
     *
     * @return `True` if the fetch succeeded, `False` if it failed
     */
    fun refreshUser(): q<Boolean> {
        return q.a(RefreshUserCallable)
    }

    /**
     * Fetches the app metadata and pins
     * it for future retrieval.
     */
    fun syncUserAppMetadata(): q<Boolean> {
        return q.a(SyncUserAppMetadataCallable)
    }

    /**
     * Fetches the exam metadata and pins
     * it for future retrieval.
     */
    fun syncUserExamMetadata(): q<Boolean> {
        return q.a(SyncUserExamMetadataCallable)
    }

    /**
     * Loads the current user's app metadata into memory if it isn't there yet.
     */
    fun ensureMetadata(): b {
        if (currentUser != null && userAppMetadata != null) {
            return b.c()
        }
        return b.a(EnsureMetadataCallable)
    }

    /**
     * Updates and persists backend user version.
     */
    fun updateUserVersion(user: User, version: String) {
        user.currentApp = App.get().cyriRo.appId
        user.version = version
        persistUser(user)
    }

    /**
     * Persists [user] for future retrieval.
     */
    fun persistUser(user: User) {
        LocalStore.saveObject(user)
    }

    /**
     * Persists [UserExamMetadata] for future retrieval.
     */
    fun saveUserExamMetadata(metadata: UserExamMetadata) {
        LocalStore.saveObject("UserExamMetadata", metadata)
    }

    /**
     * Persists [UserAppMetadata] for future retrieval.
     */
    fun saveUserAppMetadata(metadata: UserAppMetadata) {
        LocalStore.saveObject("UserAppMetadata", metadata)
    }

    /**
     * Resets user app metadata to its default settings.
     */
    fun resetUserAppMetadata(metadata: UserAppMetadata) {
        with(metadata) {
            questionsSeen = 0
            correctQotDAnswers = 0
            didPurchasePremium = false
            didPurchaseClassic = false
            clearQotDAnswerDate()
            attemptedQotDAnswers = 0
        }
        saveUserAppMetadata(metadata)
    }

    /**
     * Creates new app metadata with default settings for [user].
     */
    internal fun getUserAppMetadataFor(user: User): UserAppMetadata {
        return UserAppMetadata().apply {
            userId = user.objectId
            appId = getDeviceId()
            questionsAnswered = 0
            attemptedQotDAnswers = 0
            correctQotDAnswers = 0
            questionsSeen = 0
            didPurchasePremium = false
            didPurchaseSubscription = false
            didPurchaseClassic = false
            installDate = Date()
            notificationsEnabled = true
            soundEnabled = true
        }
    }

    /**
     * Returns the username of the account registered with the given
     * [email], or null if there is none.
     */
    internal fun callHasAccountForEmail(email: String): String? {
        return ParseCloud.callFunction<String>("hasAccountForEmail", mapOf("email" to email))
    }

}
