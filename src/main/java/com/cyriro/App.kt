/*
 * Sets up the application's shared services once per process and exposes them through the
 * companion's instance and component. onCreate publishes the instance first, then registers the
 * Parse subclasses and starts Parse with its local datastore. Next it builds the preferences and
 * brand settings, and the services that read them. Last it starts jobs, analytics, support and the
 * delegate. Background work goes through runInBackground, which subscribes on the io scheduler and
 * only logs the outcome. An in-memory extras map lets screens hand objects to one another by key.
 */
package com.cyriro

import android.app.Application
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.api.parse.ParseCloudService
import com.cyriro.cache.AnswerRecord
import com.cyriro.cache.AppUser
import com.cyriro.cache.Bundle
import com.cyriro.cache.Exam
import com.cyriro.cache.ExamHistory
import com.cyriro.cache.ExamMetadata
import com.cyriro.cache.KillSwitch
import com.cyriro.cache.QuestionMetrics
import com.cyriro.cache.QuestionsMetadata
import com.cyriro.cache.Receipt
import com.cyriro.cache.Subscription
import com.cyriro.cache.SyncManager
import com.cyriro.cache.UserAppMetadata
import com.cyriro.cache.UserExamMetadata
import com.cyriro.clepbiology.R
import com.cyriro.data.AppPreferences
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.job.AppJobCreator
import com.cyriro.platform.Delegate
import com.cyriro.platform.Preferences
import com.cyriro.platform.SupportManager
import com.cyriro.platform.TutorService
import com.cyriro.shared.MoshiProvider
import com.cyriro.update.ContentUpdater
import com.evernote.android.job.JobManager
import com.parse.Parse
import com.parse.ParseObject
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

/**
 * The application: starts Parse, the jobs and the SDK wrappers, and holds the app-wide parts.
 */
class App : Application() {

    lateinit var prefs: AppPreferences
        private set

    // The brand's settings (res/raw/brand_config.json)
    lateinit var brandConfigHelper: Preferences
        private set

    lateinit var syncManager: SyncManager
        private set

    // Downloads and installs question content versions
    lateinit var versionChecker: ContentUpdater
        private set

    lateinit var wyzantHelper: TutorService
        private set

    // Parse cloud functions called over REST
    lateinit var parseCloud: ParseCloudService
        private set

    /**
     * Null until onCreate reaches its last step.
     */
    var delegate: Delegate? = null
        private set

    // Objects handed between screens in memory
    private val extras = mutableMapOf<String, Any?>()

    override fun onCreate() {
        super.onCreate()
        // Published before anything else, so code created further down that reads App.instance
        // finds it set.
        instance = this
        Timber.plant(Timber.DebugTree())

        // Runs ahead of the rest of the setup, so Parse is ready before any manager below is
        // built.
        initParse()

        prefs = AppPreferences(this)
        brandConfigHelper = Preferences(this)
        // This line and the next two read brandConfigHelper, so it must be assigned above them.
        syncManager = SyncManager.create(this, brandConfigHelper.appId)
        versionChecker = ContentUpdater.create(this, brandConfigHelper.cloudFolder)
        wyzantHelper = TutorService(brandConfigHelper.appId, brandConfigHelper.appName)
        parseCloud = createParseCloud()
        // Holds the same sync manager and both preference objects, for code that reaches them
        // through the companion rather than through the instance.
        component = Component(syncManager, prefs, brandConfigHelper)

        JobManager.create(this).addJobCreator(AppJobCreator())
        AnalyticsTracker.initialize(this, null)
        SupportManager.initialize(this)
        // The delegate class is named by a string resource; onAppAttached runs on the new object
        // before it is stored in delegate.
        delegate = Delegate.create(getString(R.string.delegate_class)).also { it.onAppAttached(this) }
    }

    private fun initParse() {
        // Each subclass is registered before Parse.initialize, so Parse objects fetched or decoded
        // later come back as these types rather than as plain ParseObject.
        listOf(AnswerRecord::class.java, AppUser::class.java, Bundle::class.java, Exam::class.java,
                ExamHistory::class.java, ExamMetadata::class.java, KillSwitch::class.java,
                QuestionMetrics::class.java, QuestionsMetadata::class.java, Receipt::class.java,
                Subscription::class.java, UserAppMetadata::class.java, UserExamMetadata::class.java,
                InProgressExam::class.java, InProgressExamQuestion::class.java)
                .forEach { ParseObject.registerSubclass(it) }

        // The app id and server URL come from string resources; the local datastore lets Parse
        // objects be pinned on the device.
        Parse.initialize(Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build())
    }

    private fun createParseCloud(): ParseCloudService {
        val appId = getString(R.string.parse_app_id)
        // The interceptor adds the application id header to every request, so the
        // ParseCloudService methods only pass the session token.
        val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("X-Parse-Application-Id", appId).build())
                }
                .build()
        // The base URL is the Parse server resource, which Retrofit requires to end with a slash.
        // Bodies go through the shared Moshi instance, and calls return RxJava 2 types.
        return Retrofit.Builder()
                .baseUrl(getString(R.string.parse_server_url))
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(MoshiProvider.get()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ParseCloudService::class.java)
    }

    /**
     * Runs [completable] on the io scheduler and logs its outcome.
     */
    fun runInBackground(completable: Completable, tag: String = "") {
        // The returned Disposable is dropped, so the work cannot be cancelled and runs to its end
        // even if the caller goes away. Failures are only logged, with the tag.
        completable.subscribeOn(Schedulers.io())
                .subscribe({ Timber.d("Done in background %s", tag) }, { Timber.e(it, "Failed in background %s", tag) })
    }

    /**
     * The Single's value is thrown away; only completion or failure is logged.
     */
    fun runInBackground(single: Single<*>, tag: String = "") {
        runInBackground(single.ignoreElement(), tag)
    }

    /**
     * Nothing here removes an entry. Storing null keeps the key, and getExtra returns null both
     * for it and for an unknown key.
     */
    fun putExtra(key: String, value: Any?) {
        extras[key] = value
    }

    /**
     * The cast is unchecked, so a value of another type only fails where the caller uses it as T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getExtra(key: String): T? = extras[key] as T?

    class Component(
            val syncManager: SyncManager,
            val appPreferences: AppPreferences,
            val preferences: Preferences)

    companion object {
        // Set at the start of onCreate; reading it earlier throws
        // UninitializedPropertyAccessException.
        lateinit var instance: App
            private set

        // Assigned in onCreate after the services it bundles; reading it earlier throws.
        lateinit var component: Component
            private set

        // Java sees this method as app() because of @JvmName; it returns the same object as get().
        @JvmName("app")
        fun getInstance(): App = instance

        fun get(): App = instance
    }
}
