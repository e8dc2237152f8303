package com.cyriro.platform

import android.annotation.SuppressLint
import com.parse.ParseFile
import com.parse.ParseUser
import com.parse.twitter.ParseTwitterUtils
import com.cyriro.App
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.api.AvatarDownloader
import com.cyriro.api.facebook.FacebookClient
import com.cyriro.api.cyriro.ExamMetadata
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager
import com.cyriro.cache.SubscriptionCache
import com.cyriro.api.cyriro.User
import com.cyriro.api.twitter.TwitterClient
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.NavigationSignUpEvent
import com.cyriro.extensions.EventPoster
import com.cyriro.job.CreateAccountReminderJob
import com.cyriro.update.ContentUpdater
import com.cyriro.update.UpdateManager
import com.lanvivex.synthesize.SocialAccountLinker
import io.reactivex.Completable
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Date

object UserSessionManager {

    fun getFacebookPermissions(): List<String> {
        val permissions = ArrayList<String>()
        permissions.add("public_profile")
        permissions.add("email")
        return permissions
    }

    private fun linkFromProviders(user: User): Boolean {
        val providerData = SocialAccountLinker.link(user)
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
                it.email = response.email?.toLowerCase()
            }

            val pictureResponse = FacebookClient.fetchPicture().blockingGet()
            val downloader = AvatarDownloader(k.a0.a())
            val photoUrl = pictureResponse.url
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

    private fun loginWithTwitter(user: User, screenName: String): Boolean {
        try {
            TwitterClient.setCredentials(ParseTwitterUtils.getTwitter().consumerKey, ParseTwitterUtils.getTwitter().consumerSecret)
            val twitterUser = TwitterClient.lookupUser(screenName).blockingGet()
            user.displayName = twitterUser.name
            twitterUser.screenName?.let {
                val downloader = AvatarDownloader(k.a0.a())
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

        val result = QuestionCache.getMetadataResult().blockingGet()

        var parseVersion = UpdateManager.getFallbackVersion()
        if (result.isSuccess) {
            parseVersion = result.get().version
        }

        val user = parseUser as User
        SessionManager.setCurrentUser(user)

        var appMetadata = SessionManager.fetchUserAppMetadata(user).blockingGet()
        appMetadata.launchedAppBefore = true
        SessionManager.setUserAppMetadata(appMetadata)
        SessionManager.saveUserAppMetadata(appMetadata)

        val examMetadata: ExamMetadata? = SessionManager.fetchUserExamMetadata().blockingGet().get()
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
            QuestionCache.getMetadataMap().blockingGet().values.apply {
                QuestionMetricCache.putAllMetrics(this)
            }
        }

        App.instance.cyriRo.subscriptions.subscribe()

        SessionTracker.initialize(user)

        // Pull profile data from a linked Facebook or Twitter account and save the user if it changed.
        if (linkFromProviders(user)) {
            Timber.d("User modified, saving in background")
            SessionManager.saveUser(user)
        }

        App.instance.prefs.isPremium = false
        EventPoster.post(EventBus.getDefault(), AccountChangedEvent())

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

        user.signedUpDate = Date()
        SessionManager.setCurrentUser(user)

        // Pull profile data from a linked Facebook or Twitter account.
        linkFromProviders(user)

        SessionManager.saveUser(user)

        // Post signup reminder to create an account.
        CreateAccountReminderJob.scheduler.schedule()

        EventPoster.post(EventBus.getDefault(), NavigationSignUpEvent())

        persistUser(user)

        AnalyticsTracker.trackAccountCreated(user.email,
                user.facebookId != null,
                ParseTwitterUtils.isLinked(user))

        Completable.complete()
    }

    @SuppressLint("CheckResult")
    private fun persistUser(user: User) {
        ensureAppMetadataFor(user)
        SupportManager.registerUser().subscribe()
        SubscriptionCache.fetchSubscriptions(user).subscribe()
    }

    fun logOut(): Completable = Completable.defer {
        val parseTask = ParseUser.logOutInBackground()
        parseTask.waitForCompletion()

        val error = parseTask.error
        if (error != null) {
            throw error
        }

        SessionManager.setCurrentUser(null)
        SessionManager.setUserAppMetadata(null)
        SubscriptionCache.clearSubscriptions()

        App.instance.cyriRo.delegate.clearLocalExams()
        SessionTracker.clear()

        SupportManager.logout2()

        Completable.complete()
    }

    private fun ensureAppMetadataFor(user: User) {
        meDoubleCheckOnMyCachedParseVersionDangIt@ run {
            val cachedOurVersion = QuestionCache.getMetadataResult().blockingGet().get()
            if (cachedOurVersion == null) {
                QuestionCache.loadMetadata(App.instance)
                        .blockingGet()
                        .let {
                            SessionManager.updateUserVersion(user, it.version)
                        }
            }
        }
    }
}
