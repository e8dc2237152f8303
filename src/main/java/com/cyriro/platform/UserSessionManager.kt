/*
 * Runs the account lifecycle for Parse users: login, signup, session refresh and logout. Each
 * public flow is a Completable.defer whose body blocks on cache, network and Parse calls, so the
 * work runs on the subscribing thread and any throw becomes an error. Login and signup save the
 * user to SessionManager, can pull name and avatar from a linked Facebook or Twitter account, and
 * end in persistUser, which ensures version metadata, registers the user with SupportManager and
 * fetches subscriptions. Logout clears each session cache after Parse confirms the logout.
 */
package com.cyriro.platform

import android.annotation.SuppressLint
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.twitter.ParseTwitterUtils
import com.cyriro.App
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.api.AvatarDownloader
import com.cyriro.api.facebook.FacebookClient
import com.cyriro.cache.AnswerRecordRepository
import com.cyriro.cache.ExamRepository
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager
import com.cyriro.cache.SubscriptionCache
import com.cyriro.cache.AppUser as User
import com.cyriro.cache.UserExamMetadata
import com.cyriro.api.twitter.TwitterClient
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.NavigationSignUpEvent
import com.cyriro.job.CreateAccountReminderJob
import com.cyriro.update.ContentUpdater
import com.cyriro.update.UpdateManager
import com.lanvivex.synthesize.ParseHelper
import io.reactivex.Completable
import okhttp3.OkHttpClient
import timber.log.Timber
import java.util.Date

object UserSessionManager {

    fun getFacebookPermissions(): List<String> {
        val permissions = ArrayList<String>()
        permissions.add("public_profile")
        permissions.add("email")
        return permissions
    }

    /**
     * Twitter is checked before Facebook, so when both are linked only Twitter data is applied.
     * Returns true only when a provider call finished; onLogin uses this to decide whether to save
     * the user.
     */
    private fun linkFromProviders(user: User): Boolean {
        val providerData = ParseHelper.getUserAuthData(user)
        val twitterData = providerData["twitter"]
        val facebookData = providerData["facebook"]

        when {
            twitterData != null -> {
                val screenName = twitterData["screen_name"]!!
                return loginWithTwitter(user, screenName)
            }
            facebookData != null -> {
                val token = facebookData["access_token"]!!
                return loginWithFacebook(user, token)
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Copies the Facebook id, names and lowercased email from the fetched profile, then the avatar
     * when a picture URL is returned. Any failure is logged and yields false, but fields assigned
     * before the failure stay on the user object.
     */
    private fun loginWithFacebook(user: User, token: String): Boolean {
        Timber.d("Initializing Facebook user")
        try {
            FacebookClient.setAccessToken(token)

            val fbId = FacebookClient.fetchMe().blockingGet().id!!
            val response = FacebookClient.fetchUser(fbId).blockingGet()
            user.also {
                it.facebookId = fbId
                it.firstName = response.firstName
                it.lastName = response.lastName
                it.displayName = response.name
                it.email = response.email?.lowercase()
            }

            val pictureResponse = FacebookClient.fetchPicture().blockingGet()
            val downloader = AvatarDownloader(OkHttpClient.Builder())
            val photoUrl = pictureResponse.getUrl()
            if (photoUrl != null) {
                val bytes = downloader.download(photoUrl).blockingGet()
                user.avatarFile = ParseFile(bytes)
            }
            return true
        } catch (e: Exception) {
            Timber.e(e)
            return false
        }
    }

    /**
     * Authenticates with the consumer key and secret held by Parse's Twitter utilities. The avatar
     * is fetched only when the lookup returns a screen name, and that returned name, not the one
     * passed in, replaces the placeholder in the image URL template.
     */
    private fun loginWithTwitter(user: User, screenName: String): Boolean {
        try {
            TwitterClient.setCredentials(ParseTwitterUtils.getTwitter().consumerKey, ParseTwitterUtils.getTwitter().consumerSecret)
            val twitterUser = TwitterClient.lookupUser(screenName).blockingGet()
            user.displayName = twitterUser.name
            twitterUser.screenName?.let {
                val downloader = AvatarDownloader(OkHttpClient.Builder())
                val url = "https://twitter.com/\$SCREEN_NAME/profile_image?size=original".replace("\$SCREEN_NAME", it)
                val bytes = downloader.download(url).blockingGet()
                user.avatarFile = ParseFile(bytes)
            }
            return true
        } catch (e: Exception) {
            Timber.e(e)
            return false
        }
    }

    fun onLogin(parseUser: ParseUser, versionChecker: ContentUpdater): Completable = Completable.defer {
        Timber.d("onLogin")

        val result = QuestionCache.metadataResult.blockingGet()

        // Falls back to UpdateManager.fallbackVersion when no question metadata is cached.
        var parseVersion = UpdateManager.fallbackVersion
        if (result.hasValue) {
            parseVersion = result.get()!!.version
        }

        val user = parseUser as User
        SessionManager.saveUser(user)

        var appMetadata = SessionManager.fetchUserAppMetadata(user).blockingGet()
        // The launched flag is set on the in-memory copy and also saved, so both copies agree.
        appMetadata.setLaunchedAppBefore(true)
        SessionManager.setUserAppMetadata(appMetadata)
        SessionManager.saveUserAppMetadata(appMetadata)

        // Exam metadata is optional; when none is stored the session keeps whatever exam metadata
        // it already held.
        val examMetadata: UserExamMetadata? = SessionManager.fetchUserExamMetadata().blockingGet().get()
        if (examMetadata != null) {
            SessionManager.setUserExamMetadata(examMetadata)
            SessionManager.saveUserExamMetadata(examMetadata)
        }

        val contentVersion = appMetadata.currentContentVersion
        // Switch to the version stored in the cloud if it differs from the local one.
        if (contentVersion != null && !UpdateManager.isSameVersion(parseVersion, contentVersion)) {
            Timber.d("User is on a different version in cloud: " + contentVersion + " local version: " + parseVersion)
            versionChecker.switchVersion(contentVersion).subscribe()
        } else {
            ExamRepository.syncExams().blockingGet()
            AnswerRecordRepository.syncRecords().blockingGet()
            QuestionMetricCache.sync().blockingGet()
        }

        SubscriptionCache.fetchSubscriptions(user).subscribe()

        SessionTracker.initialize(user)

        // Pull profile data from a linked Facebook or Twitter account and save the user if it changed.
        if (linkFromProviders(user)) {
            Timber.d("User modified, saving in background")
            SessionManager.persistUser(user)
        }

        // The premium preference is reset to false on every login before AccountChangedEvent is
        // posted.
        App.instance.prefs.isPremium = false
        EventBusHelper.post(AccountChangedEvent())

        persistUser(user)
        Completable.complete()
    }

    fun refreshSession(user: User): Completable = Completable.defer {
        ensureAppMetadataFor(user)

        SupportManager.registerUser().subscribe()

        Completable.complete()
    }

    // Do init after signup here.
    fun onSignUp(parseUser: ParseUser): Completable = Completable.defer {
        Timber.d("onSignUp")

        val user = parseUser as User

        // The signup date is set before the first save, so that save includes it.
        user.setSignedUp(Date())
        SessionManager.saveUser(user)

        // Pull profile data from a linked Facebook or Twitter account.
        linkFromProviders(user)

        // Saved whether or not linkFromProviders pulled any profile data, since its result is
        // ignored here.
        SessionManager.persistUser(user)

        // Post signup reminder to create an account.
        CreateAccountReminderJob.schedule()

        EventBusHelper.post(NavigationSignUpEvent())

        persistUser(user)

        // Facebook linkage is judged by a non-null facebookId, Twitter linkage through
        // ParseTwitterUtils.
        AnalyticsTracker.trackAccountCreated(user.email,
                user.facebookId != null,
                ParseTwitterUtils.isLinked(user))

        Completable.complete()
    }

    /**
     * Ensures version metadata, then starts support registration and a subscription fetch. The
     * disposables are dropped, which the CheckResult suppression allows, so their failures are not
     * observed here.
     */
    @SuppressLint("CheckResult")
    private fun persistUser(user: User) {
        ensureAppMetadataFor(user)
        SupportManager.registerUser().subscribe()
        SubscriptionCache.fetchSubscriptions(user).subscribe()
    }

    /**
     * Parse logout is awaited first; if it failed, the error is rethrown, the Completable errors,
     * and no local state is cleared. On success each session cache is cleared in turn, and
     * Intercom is logged out last.
     */
    fun logOut(): Completable = Completable.defer {
        val parseTask = ParseUser.logOutInBackground()
        parseTask.waitForCompletion()

        val error = parseTask.error
        if (error != null) {
            throw error
        }

        SessionManager.saveUser(null)
        SessionManager.setUserAppMetadata(null)
        App.instance.syncManager.refresh().blockingGet()
        // Unpins every object pinned under the UserAppMetadata label from the local datastore.
        ParseObject.unpinAll("UserAppMetadata")
        SessionManager.setUserExamMetadata(null)
        SubscriptionCache.clearSubscriptions()

        ExamRepository.clearLocalExams().blockingAwait()
        SessionTracker.clear()

        SupportManager.logout()

        Completable.complete()
    }

    /**
     * Acts only when no question metadata is cached: it then syncs user metadata and writes that
     * version to the user. Otherwise the user is left unchanged.
     */
    private fun ensureAppMetadataFor(user: User) {
        meDoubleCheckOnMyCachedParseVersionDangIt@ run {
            val cachedOurVersion = QuestionCache.metadataResult.blockingGet().get()
            if (cachedOurVersion == null) {
                QuestionCache.syncUserMetadata(App.instance)
                        .blockingGet()
                        .let {
                            SessionManager.updateUserVersion(user, it.version)
                        }
            }
        }
    }
}
