package com.cyriro.cache

import android.content.Context
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import com.cyriro.App
import com.cyriro.data.AppPreferences
import com.cyriro.platform.storage.LocalStore
import io.reactivex.Completable
import io.reactivex.Single
import lib.common.util.Optional
import timber.log.Timber
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * Manages session state, including persisting the current user, access
 * to the user's metadata objects, etc.
 */
object SessionManager {

    /**
     * Guards the in-memory userAppMetadata while LoadUserAppMetadataCallable fills it from the
     * pin.
     */
    internal val lock = Any()

    private val sessionStore = AppPreferences(App.instance)

    internal fun getAppId(): String {
        return App.instance.syncManager.appId
    }

    /**
     * In-memory cache; restoreCurrentUser refills it when null.
     */
    internal var currentUser: AppUser? = null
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

    /**
     * Falls back from memory to the Parse current user, then to the stored session token. A failed
     * token restore is logged and yields null.
     */
    fun restoreCurrentUser(): AppUser? {
        // If we don't have the user in memory, pull from CM
        if (currentUser == null) {
            val user = ParseUser.getCurrentUser() as? AppUser
            val sessionToken = sessionStore.sessionToken
            if (user != null) {
                // Ensures that CM user is persisted in memory and session store.
                SessionManager.saveUser(user)
            } else if (sessionToken != null) {
                // If for some reason we don't have a local user, restore
                // one using the persisted session token
                try {
                    Timber.d("No local user, restoring from session token")
                    SessionManager.saveUser(ParseUser.become(sessionToken) as AppUser)
                } catch (e: ParseException) {
                    Timber.e(e)
                }
            }
        }
        // Returns cached or newly restored current user.
        return currentUser
    }

    /**
     * Saves a user both to memory and the session store.
     */
    fun saveUser(user: AppUser?) {
        // Compares by objectId, so saving the same user again keeps the stored token. When no user
        // is cached, a user with a null objectId is not stored, since both ids compare as null.
        if (currentUser?.objectId != user?.objectId) {
            currentUser = user
            sessionStore.sessionToken = user?.sessionToken
        }
    }

    /**
     * Random UUIDs serve as both username and password; they are not kept by this method, so the
     * session token is what resumes this account.
     */
    fun signUpAnonymously(): Single<AppUser> {
        Timber.d("Creating anonymous user")
        val username = UUID.randomUUID().toString()
        val password = UUID.randomUUID().toString()
        return signUp(username, password)
    }

    /**
     * Each defer runs its callable per subscription, so nothing happens until subscribed and
     * resubscribing repeats the work.
     */
    fun signUp(username: String, password: String, email: String? = null): Single<AppUser> {
        return Single.defer(SignUpCallable(username, email, password))
    }

    fun logIn(context: Context, username: String, password: String): Single<AppUser> {
        return Single.defer(LogInCallable(context, username, password))
    }

    fun requestPasswordReset(email: String): Completable {
        return Completable.defer(RequestPasswordResetCallable(email))
    }

    fun usernameExists(username: String): Single<Boolean> {
        return Single.defer(UsernameExistsCallable(username))
    }

    fun fetchUserAppMetadata(user: AppUser?): Single<UserAppMetadata> {
        return Single.defer(FetchUserAppMetadataCallable(user))
    }

    fun fetchUserAppMetadataFor(user: AppUser): Single<Optional<UserAppMetadata>> {
        return Single.defer(FetchUserAppMetadataForCallable(user))
    }

    /**
     * Returns the in-memory user app metadata, falling back to the pinned copy.
     */
    fun loadUserAppMetadata(): Single<Optional<UserAppMetadata>> {
        return Single.defer(LoadUserAppMetadataCallable)
    }

    fun fetchUserExamMetadata(): Single<Optional<UserExamMetadata>> {
        return Single.defer(FetchUserExamMetadataCallable)
    }

    fun uploadAvatar(user: AppUser, image: File): Completable {
        return Completable.defer(UploadAvatarCallable(image, user))
    }

    /**
     * Fetches the current user from the server.
     *
     * @return `True` if the fetch succeeded, `False` if it failed
     */
    fun refreshUser(): Single<Boolean> {
        return Single.defer(RefreshUserCallable)
    }

    /**
     * Fetches the app metadata and pins
     * it for future retrieval.
     */
    fun syncUserAppMetadata(): Single<Boolean> {
        return Single.defer(SyncUserAppMetadataCallable)
    }

    /**
     * Fetches the exam metadata and pins
     * it for future retrieval.
     */
    fun syncUserExamMetadata(): Single<Boolean> {
        return Single.defer(SyncUserExamMetadataCallable)
    }

    /**
     * Loads the current user's app metadata into memory if it isn't there yet.
     */
    fun ensureMetadata(): Completable {
        // Skips the deferred load when both are already in memory; currentUser is checked directly
        // here, not restored.
        if (currentUser != null && userAppMetadata != null) {
            return Completable.complete()
        }
        return Completable.defer(EnsureMetadataCallable)
    }

    /**
     * Updates and persists backend user version.
     */
    fun updateUserVersion(user: AppUser, version: String) {
        // Both fields are written before persistUser saves the user through LocalStore.
        user.setCurrentApp(App.instance.syncManager.appId)
        user.setVersion(version)
        persistUser(user)
    }

    /**
     * Persists [user] for future retrieval.
     */
    fun persistUser(user: AppUser) {
        LocalStore.saveObject(user)
    }

    /**
     * Persists [UserExamMetadata] for future retrieval.
     */
    fun saveUserExamMetadata(metadata: UserExamMetadata) {
        LocalStore.save("UserExamMetadata", metadata)
    }

    /**
     * Persists [UserAppMetadata] for future retrieval.
     */
    fun saveUserAppMetadata(metadata: UserAppMetadata) {
        LocalStore.save("UserAppMetadata", metadata)
    }

    /**
     * Resets user app metadata to its default settings.
     */
    fun resetUserAppMetadata(metadata: UserAppMetadata) {
        // Leaves questionsAnswered, didPurchaseSubscription, the ids, the launch date and the
        // notification and sound flags untouched.
        with(metadata) {
            setQuestionsSeen(0)
            correctQotDAnswers = 0
            isDidPurchasePremium = false
            isDidPurchaseClassic = false
            clearQotdAnswerDate()
            attemptedQotDAnswers = 0
        }
        saveUserAppMetadata(metadata)
    }

    /**
     * Creates new app metadata with default settings for [user].
     */
    internal fun createUserAppMetadataFor(user: AppUser): UserAppMetadata {
        // Not saved here; callers save it themselves.
        return UserAppMetadata().apply {
            setUserId(user.objectId)
            setAppId(getAppId())
            put("questionsAnswered", 0)
            attemptedQotDAnswers = 0
            correctQotDAnswers = 0
            setQuestionsSeen(0)
            isDidPurchasePremium = false
            put("didPurchaseSubscription", false)
            isDidPurchaseClassic = false
            // The launch date is when this object is created, not when the account was.
            setInitialLaunchDate(Date())
            put("notificationsEnabled", true)
            put("soundEnabled", true)
        }
    }

    /**
     * Returns the username of the account registered with the given
     * [email], or null if there is none.
     */
    internal fun callHasAccountForEmail(email: String): String? {
        // A null result from the cloud function is read as no account for that email.
        return ParseCloud.callFunction<String>("hasAccountForEmail", mapOf("email" to email))
    }

}
