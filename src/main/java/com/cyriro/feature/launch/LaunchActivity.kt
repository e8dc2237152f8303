/*
 * Runs the app's start-up screen and decides which screen the user lands on. setupView loads
 * metadata first and shows the kill switch screen for a result if needed. Otherwise, and again
 * when that screen returns, checkUserAndLaunch either finishes at once from cached user data or
 * loads the user in the background. From there the flow goes to login, onboarding, a question
 * check (processQuestions, then syncWithServer or initializeQuestions) and finally finishLaunch.
 * finishLaunch dispatches to a deep link, a shortcut action or routeAfterLaunch, which checks
 * licence expiry. accessExpired and accessDialog are shared with onResume so that the
 * expired-access dialog reappears whenever the screen resumes.
 */
package com.cyriro.feature.launch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.cache.CurrentMetadata
import com.cyriro.cache.ExamMetadataRepository
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionsMetadata
import com.cyriro.cache.SessionManager
import com.cyriro.cache.SubscriptionCache
import com.cyriro.cache.UserAppMetadata
import com.cyriro.deeplink.BranchUtil
import com.cyriro.exceptions.NetworkException
import com.cyriro.exam.ExamConfig
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.dashboard.HelpfulInfoActivity
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.feature.killswitch.KillSwitchActivity
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.onboarding.OnboardingSplashActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.qotd.QuestionOfTheDayHistoryActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.settings.SettingsActivity
import com.cyriro.feature.wyzant.WyzantTutorActivity
import com.cyriro.job.DailySyncJob
import com.cyriro.job.PassFailPromptJob
import com.cyriro.dialog.DialogFactory
import com.cyriro.platform.ExamDateHelper
import com.cyriro.platform.NetworkChecker
import com.cyriro.platform.PremiumManager
import com.cyriro.platform.SupportManager
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_launch.*
import shared.core.gimbal.GimbalHelper
import timber.log.Timber

/**
 * Every path through this activity ends by starting another screen and calling finish(), except
 * the expired-access dialog, which keeps it open until the user chooses.
 */
class LaunchActivity : BaseActivity() {

    /**
     * Created and started in setupView; lateinit, so it must not be read before setupView has run.
     */
    private lateinit var gimbal: GimbalHelper
    /**
     * Set to true only in routeAfterLaunch when the licence date has passed, and never set back to
     * false here, so onResume re-shows the dialog for the rest of this instance's life.
     */
    private var accessExpired: Boolean = false

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, LaunchActivity::class.java)
        }
    }

    /**
     * Skips the sync when offline or before onboarding has been seen; every branch, success or
     * error, ends in exactly one finishLaunch call, so a failed sync never blocks the launch.
     */
    private fun syncWithServer() {
        if (!NetworkChecker.isConnected(this) || !App.getInstance().prefs.hasSeenOnboarding) {
            Timber.d("Not syncing since not connected")
            finishLaunch()
            return
        }

        Timber.d("Attempting to sync")
        progress.animate().alpha(1f)

        // check questions and metrics are not broken
        val validateUserData = Completable.defer {
            syncManager.updateMetadataIfStale().blockingAwait()

            // check if the questions are intact
            val questions = QuestionCache.getQuestionsSingle().blockingGet()
            // An empty question list means the local cache is broken, so the questions are rebuilt
            // before launch continues.
            if (questions.isEmpty()) {
                Timber.d("Questions or metrics are empty. Re-initializing questions")
                QuestionCache.syncUserMetadata(this@LaunchActivity).blockingGet()
            }

            Completable.complete()
        }

        validateUserData
            .bindToLifecycle(this)
            .subscribe({
                Timber.d("Synced with server")
                finishLaunch()
            }) { e ->
                Timber.d(e, "Cannot sync with server")
                finishLaunch()
            }
    }

    private fun refreshDaysUntilExam() {
        App.getInstance().runInBackground(ExamDateHelper.updateDaysUntilExam())
    }

    /**
     * Cached metadata means a user is already known, so launch goes straight to
     * finishLaunch(true), which skips the delegate's onLaunchFinished call; with no cached
     * metadata the user is loaded from storage first.
     */
    private fun checkUserAndLaunch() {
        if (SessionManager.getUserAppMetadata() == null) {
            // The isScheduled check stops a second copy of the daily job from being queued on
            // every cold start.
            if (!DailySyncJob.isScheduled()) {
                DailySyncJob.schedule()
            }

            loadUser()
        } else {
            finishLaunch(true)
            refreshDaysUntilExam()
        }
    }

    /**
     * On success the downloaded content version is stored on the user before routing; on failure
     * the activity closes with a toast, because the app cannot run without questions.
     */
    private fun initializeQuestions() {
        progress.animate().alpha(1f)
        Timber.d("No questions on devices. Initializing questions")

        QuestionCache.syncUserMetadata(applicationContext)
            .bindToLifecycle(this)
            .subscribe({
                updateUserField(it.version)
                finishLaunch()
            }) { throwable ->
                Timber.d(throwable)
                showToast("Unable to load questions")
                finish()
            }
    }

    /**
     * A null expiration date makes the safe call yield null, and null == true is false, so users
     * without a licence date go to the dashboard. Example: a date of yesterday is before now, so
     * the expired branch runs.
     */
    private fun routeAfterLaunch() {
        if (currentProfile.licenseExpirationDate?.before(Date()) == true) {
            progress.visibility = View.GONE
            accessExpired = true

            // clear premium access data
            currentProfile.isDidPurchasePremium = false
            currentProfile.licenseExpirationDate = null
            SessionManager.saveUserAppMetadata(currentProfile)

            showAccessExpiredDialog()
        } else {
            startActivity(Intent(this, DashboardActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finish()
        }
    }

    /**
     * Restores the user and their app metadata in one deferred Single, then picks login,
     * onboarding or the question check on the result.
     */
    private fun loadUser() {
        Timber.d("Loading user")
        Single
            .defer {
                Timber.d("getting user")
                val user = SessionManager.restoreCurrentUser()

                val userAppMetadataOpt = SessionManager.loadUserAppMetadata().blockingGet()
                val userAppMetadata = userAppMetadataOpt.get()

                // Missing user data while online yields an empty LaunchData, which leads to login
                // or onboarding. Offline, the NetworkException reaches the error handler and shows
                // the connect message.
                if (user == null || userAppMetadata == null) {
                    if (NetworkChecker.isConnected(this)) {
                        Single.just(LaunchData(null, null))
                    } else {
                        throw NetworkException()
                    }
                } else {
                    refreshDaysUntilExam()

                    // sync subscriptions
                    SubscriptionCache.fetchSubscriptions(user).subscribe()

                    Timber.d("getting questions metadata")
                    // The questions metadata may be null; processQuestions then downloads the
                    // questions instead of syncing.
                    val questionsOpt = QuestionCache.metadataResult.blockingGet().get()
                    Single.just(LaunchData(userAppMetadata, questionsOpt))
                }
            }
            .bindToLifecycle(this)
            .subscribe({ launchData ->
                val userAppMetadata = launchData.userAppMetadata
                val questionsMetadata = launchData.questionsMetadata
                if (userAppMetadata != null) {
                    Timber.d("Got user on launch")
                    App.getInstance().runInBackground(SupportManager.registerUser())
                    processQuestions(questionsMetadata)
                } else {
                    Timber.d("No user on launch")
                    // A user who has seen onboarding but has no stored data is sent to login
                    // rather than through onboarding again.
                    if (App.getInstance().prefs.hasSeenOnboarding) {
                        Timber.d("Seen Onboarding, open Login")
                        startActivity(AuthActivity.createIntent(this))
                        finish()
                    } else {
                        Timber.d("First launch, open Onboarding")

                        // Defaults to 0 days when the brand config has no value. Example: 3 days
                        // becomes 259,200,000 ms before the pass/fail prompt job runs.
                        val daysUntilPassFailPrompt = sessionStore.brandConfig.numberOfDaysAfterInstallToPrompt ?: 0
                        PassFailPromptJob.schedule(TimeUnit.DAYS.toMillis(
                                daysUntilPassFailPrompt.toLong()))
                        // The flag is set before leaving so the next launch without a user goes to
                        // login.
                        App.getInstance().prefs.hasSeenOnboarding = true
                        startActivity(OnboardingSplashActivity.createIntent(this))
                        finish()
                    }
                }
            }) { e ->
                Timber.d(e)
                // Only a NetworkException gets the connect message; any other failure is treated
                // as a broken install.
                val message = if (e is NetworkException) {
                    "Please connect to launch the app for the first time."
                } else {
                    "Unable to start app. Please reinstall"
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                finish()
            }
    }

    /**
     * Dismissing any current dialog first keeps only one copy on screen when onResume and
     * routeAfterLaunch both call this. cancelable(false) forces a choice. Study Free opens a
     * confirmation whose cancel button rebuilds this dialog.
     */
    private fun showAccessExpiredDialog() {
        // prevent presenting multiple of these dialogs
        accessDialog?.dismiss()

        accessDialog = MaterialDialog.Builder(this)
            .title("Your access has expired!")
            .content("Your premium access has expired. Unlock Ultimate now to gain lifetime access to the latest content and enhance your studies. Or, start fresh. Clear your exam history and study for free.")
            .positiveText("Go Ultimate!")
            .negativeText("Study Free")
            .cancelable(false)
            .onPositive { _, _ ->
                // go premium
                startActivity(PremiumManager.createUpgradeIntent(this, currentProfile))
            }
            .onNegative { _, _ ->
                // confirm reset progress
                MaterialDialog.Builder(this)
                    .title("Confirm Reset")
                    .cancelable(false)
                    .content("Resetting your progress will clear all past exam results, question metrics and user history. Do you want to continue?")
                    .positiveText("Reset My Progress")
                    .negativeText(R.string.cancel)
                    .onPositive { _, _ ->
                        wipeUserData()
                    }
                    .onNegative { _, _ ->
                        // go back to previous dialog
                        showAccessExpiredDialog()
                    }
                    .show()
            }
            .show()
    }

    /**
     * Holds the dialog currently shown so the next showAccessExpiredDialog call can dismiss it.
     */
    private var accessDialog: MaterialDialog? = null

    /**
     * The local fields are cleared and saved only after uploadAndSync succeeds; routeAfterLaunch
     * then sees the licence date that was already nulled and opens the dashboard. On failure a
     * snackbar offers a retry that reruns this whole method.
     */
    private fun wipeUserData() {
        val dialog = DialogFactory.showLoadingDialog(this, "Wiping data...", false)

        syncManager.uploadAndSync().bindToLifecycle(this).subscribe({
            currentProfile.qotdAnswerDate = null
            currentProfile.setLastStudyDate(null)
            SessionManager.saveUserAppMetadata(currentProfile)

            dialog.dismiss()
            routeAfterLaunch()

        }) { throwable ->
            Timber.d(throwable)
            dialog.dismiss()

            // show error
            Snackbar
                .make(rootView, "Unable to reset progress", Snackbar.LENGTH_SHORT)
                .setAction(R.string.retry, View.OnClickListener { wipeUserData() })
                .show()
        }
    }

    /**
     * Request code 1 matches the startActivityForResult call in setupView; launch continues
     * whatever result code the kill switch screen returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // returning from the kill switch screen
            1 -> checkUserAndLaunch()
        }
    }

    /**
     * Brings back the expired-access dialog when the user returns, for example from the upgrade
     * screen, without buying.
     */
    override fun onResume() {
        super.onResume()

        if (accessExpired) {
            showAccessExpiredDialog()
        }
    }

    /**
     * The launch screen needs no session of its own, because the user is only restored later in
     * loadUser.
     */
    override fun requiresSession(): Boolean {
        return false
    }

    /**
     * The action is compared with string resources. Quick 10 and exam history start the dashboard
     * first so it sits under the target screen in the back stack. Matched actions skip
     * routeAfterLaunch and its licence check; any other action, such as the launcher's main
     * action, falls through to it.
     */
    private fun handleShortcutAction(action: String) {
        var finish = false

        when (action) {
            getString(R.string.action_quick_10) -> {
                startActivity(DashboardActivity.createIntent(this@LaunchActivity))
                startActivity(LoadExamActivity.createIntent(this@LaunchActivity))
                finish = true
            }
            getString(R.string.action_qotd) -> {
                startActivity(PracticeActivity.createIntent(this, true))
                finish = true
            }
            getString(R.string.action_exam_history) -> {
                startActivity(DashboardActivity.createIntent(this@LaunchActivity))
                startActivity(ExamHistoryActivity.createIntent(this@LaunchActivity))
                finish = true
            }
        }

        if (finish) {
            finish()
        } else {
            routeAfterLaunch()
        }
    }

    /**
     * Does nothing when no user can be restored, so a version is only recorded against an existing
     * user.
     */
    private fun updateUserField(version: String) {
        val user = SessionManager.restoreCurrentUser() ?: return
        // update app content version
        SessionManager.updateUserVersion(user, version)
    }

    /**
     * attachToRoot is false because the caller attaches the returned view itself.
     */
    override fun createView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.activity_launch, group, false)
    }

    override fun setupView(view: View, bundle: Bundle?) {
        // set status bar color
        if (!App.getInstance().brandConfigHelper.hasCustomBarColors()) {
            val primary = ContextCompat.getColor(this, R.color.primary)
            window.statusBarColor = primary
            window.navigationBarColor = primary
        }

        gimbal = GimbalHelper(this)
        gimbal.start()

        // load metadata, then show the kill switch screen or load the user
        Timber.d("Showing splash")
        // The second value from loadMetadata is ignored; only the kill switch decides between that
        // screen and the normal launch.
        CurrentMetadata.loadMetadata()
            .bindToLifecycle(this)
            .subscribe { killSwitch, _ ->
                when {
                    // A kill switch is shown only when it exists and is flagged for start-up; a
                    // null or inactive one continues the launch.
                    killSwitch != null && killSwitch.isShowOnStartup ->
                        startActivityForResult(KillSwitchActivity.createIntent(this),
                            1, null)
                    else -> checkUserAndLaunch()
                }
            }
    }

    /**
     * Metadata already on the device means the questions exist, so the version is recorded and a
     * lighter sync is run. Null metadata triggers a full download.
     */
    private fun processQuestions(questionsMetadata: QuestionsMetadata?) {
        if (questionsMetadata != null) {
            Timber.d("Questions found. Version: %s, Count: %d", questionsMetadata.version,
                questionsMetadata.numberOfQuestions)
            updateUserField(questionsMetadata.version)
            syncWithServer()
        } else {
            initializeQuestions()
        }
    }

    /**
     * The three prefetches start on every route, before any navigation. finish is true only on the
     * cached-user path from checkUserAndLaunch, and it suppresses the delegate callback.
     */
    private fun finishLaunch(finish: Boolean = false) {
        App.getInstance().runInBackground(App.getInstance().wyzantHelper.fetchAvailability(), "Pre-cached wyzant status")
        App.getInstance().runInBackground(App.getInstance().wyzantHelper.fetchTutors, "Pre-cached wyzant tutors")
        App.getInstance().runInBackground(ExamMetadataRepository.fetchMetadata(), "Pre-cached exam metadata")

        if (App.getInstance().prefs.hasSeenOnboarding) {
            // A deep link takes priority over a shortcut action when the intent carries both.
            val uri = intent.data
            val action = intent.action

            if (uri != null) {
                handleDeepLink(uri)
            } else if (action != null) {
                handleShortcutAction(action)
            } else {
                routeAfterLaunch()
            }
        } else {
            // The flag is set before leaving so onboarding runs only once.
            App.getInstance().prefs.hasSeenOnboarding = true
            startActivity(OnboardingSplashActivity.createIntent(this))
            finish()
        }

        if (!finish) {
            App.getInstance().delegate?.onLaunchFinished()
        }
    }

    /**
     * Most link targets open their screen with a fade and close the launch screen, which bypasses
     * the licence check. Dashboard and unhandled links go through routeAfterLaunch and keep that
     * check.
     */
    private fun handleDeepLink(uri: Uri) {
        BranchUtil(object : BranchUtil.Callback {
            override fun onOpenLogin() {
                // The extra "login" argument separates a login link from the sign-up link below,
                // which uses the default intent.
                startActivity(AuthActivity.createIntent(this@LaunchActivity, "login"))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onUnhandledLink(link: String) {
                routeAfterLaunch()
            }

            override fun onOpenDashboard() {
                routeAfterLaunch()
            }

            override fun onOpenPremium() {
                // go premium
                startActivity(PremiumManager.createUpgradeIntent(this@LaunchActivity, currentProfile))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenHelpfulInfo() {
                val intent = HelpfulInfoActivity.createIntent(this@LaunchActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenSignUp() {
                val intent = AuthActivity.createIntent(this@LaunchActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenTutors() {
                val intent = WyzantTutorActivity.createIntent(this@LaunchActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenQuestionOfTheDayHistory() {
                val intent = QuestionOfTheDayHistoryActivity.createIntent(this@LaunchActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenPractice() {
                val intent = PracticeActivity.createIntent(this@LaunchActivity, false)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenQuestionOfTheDay() {
                val intent = PracticeActivity.createIntent(this@LaunchActivity, true)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenSettings() {
                startActivity(SettingsActivity.newIntent(this@LaunchActivity))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenExamReadiness() {
                val intent = ExamReadinessActivity.createIntent(this@LaunchActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenExamHistory() {
                val intent = ExamHistoryActivity.createIntent(this@LaunchActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onOpenProfile() {
                val intent = ProfileActivity.createIntent(this@LaunchActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun onStartExam() {
                // A linked exam always starts with default exam and display settings; the link
                // passes no options here.
                val config = ExamConfig.createDefault()
                val displayConfig = ExamDisplayConfig.createDefault()
                val intent = LoadExamActivity.createIntent(this@LaunchActivity, config, displayConfig)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }
        }).handleLink(uri.toString())
    }

    /**
     * Carries both results out of the deferred load; a null userAppMetadata is what sends the
     * subscriber to login or onboarding.
     */
    data class LaunchData(
        val userAppMetadata: UserAppMetadata?,
        val questionsMetadata: QuestionsMetadata?
    )
}
