/*
 * Hosts the onboarding steps in a ViewPager and acts as their OnboardingHost, saving the name and
 * study time and moving between pages. The page list depends on the include-name extra and the
 * premium status. Leaving, whether by finishing the last page, pressing back or opening the
 * upgrade screen, goes through startAfterUpdateCheck.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.commit451.teleprinter.Teleprinter
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.cache.SessionManager
import com.cyriro.dialog.DialogFactory
import com.cyriro.extensions.ActivityUtils
import com.cyriro.extensions.animateProgress
import com.cyriro.extensions.addOnPageSelectedListener
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.onboarding.OnboardingStepAdapter.OnboardingPage
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.platform.NotificationScheduler
import com.cyriro.platform.PremiumManager
import com.cyriro.update.UpdateManager
import com.cyriro.update.checkForUpdate
import kotlinx.android.synthetic.main.activity_onboarding_create_account.*

class OnboardingCreateAccountActivity : BaseActivity(), OnboardingHost {

    companion object {
        fun createIntent(context: Context, includeName: Boolean = true): Intent {
            val intent = Intent(context, OnboardingCreateAccountActivity::class.java)
            intent.putExtra(EXTRA_INCLUDE_NAME, includeName)
            return intent
        }

        private const val EXTRA_INCLUDE_NAME = "name"
    }

    // Requires the extra that createIntent writes. It is read once, on first use in setupView.
    private val includeName: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.extras!![EXTRA_INCLUDE_NAME] as Boolean
    }
    private lateinit var adapter: OnboardingStepAdapter
    private lateinit var teleprinter: Teleprinter

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_onboarding_create_account, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        teleprinter = Teleprinter(this)

        // Pages run in this order: Name (only when includeName is true), StudyTime, then Upgrade
        // (only for FREE status). For example, a free user with includeName false gets StudyTime
        // and Upgrade. The adapter and the skip handler share this list, so indexes match.
        val pages = mutableListOf<OnboardingPage>()

        if (includeName) {
            pages.add(OnboardingPage.Name)
        }

        pages.add(OnboardingPage.StudyTime)

        val status = PremiumManager.premiumStatus()
        if (status == PremiumStatus.FREE) {
            pages.add(OnboardingPage.Upgrade)
        }

        adapter = OnboardingStepAdapter(supportFragmentManager, pages)

        viewPager.adapter = adapter

        viewPager.addOnPageSelectedListener {
            updateProgressBar(it)
        }

        buttonSkip.setOnClickListener {
            // Records which step was skipped, then advances exactly as continuing would.
            val page = pages[viewPager.currentItem]
            when (page) {
                is OnboardingPage.Name -> AnalyticsTracker.trackSkipFirstName()
                is OnboardingPage.StudyTime -> AnalyticsTracker.trackSkipStudyPreference()
                is OnboardingPage.Upgrade -> AnalyticsTracker.trackSkipCurrentPlan()
            }
            next()
        }

        updateProgressBar(0)
    }

    override fun saveName(name: String) {
        currentUser.firstName = name
        SessionManager.persistUser(currentUser)
    }

    override fun saveStudyTime(studyTime: TimeOfDay) {
        // Stores a time from pickRandomMillis with the preference key and a fixed frequency of 1.
        // The reminder is then rescheduled from the updated profile before the metadata is saved.
        currentProfile.studyNotificationTime = studyTime.pickRandomMillis()
        currentProfile.studyTimePreference = studyTime.key
        currentProfile.studyTimeFrequency = 1
        NotificationScheduler.rescheduleStudyReminder(currentProfile)
        SessionManager.saveUserAppMetadata(currentProfile)
    }

    override fun openUpgrade() {
        val intent = PremiumManager.createUpgradeIntent(this, currentProfile, UpgradeMode.ONBOARDING)
        ActivityUtils.clearTask(intent)
        startAfterUpdateCheck(intent)
    }

    override fun next() {
        // Hides the keyboard in case the name step left it open. On the last index the dashboard
        // opens instead of advancing. With 3 pages, next on index 2 opens the dashboard, while on
        // index 1 it scrolls smoothly to 2.
        teleprinter.hideKeyboard()
        if (viewPager.currentItem == (viewPager.adapter?.count ?: 0) - 1) {
            openDashboard()
        } else {
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }
    }

    // Back never returns to an earlier page; it leaves onboarding for the dashboard.
    override fun onBackPressed() = openDashboard()

    private fun openDashboard() {
        val intent = DashboardActivity.createIntent(this)
        ActivityUtils.clearTask(intent)
        startAfterUpdateCheck(intent)
    }

    private fun updateProgressBar(currentPosition: Int) {
        // Progress is the 1-based position over the page count, as a whole percent. With 3 pages,
        // position 0 gives 33 and position 2 gives 100. Without an adapter the count falls back to
        // 1.
        val maxPosition = viewPager.adapter?.count?.toFloat() ?: 1f
        val progress = (((currentPosition + 1) / maxPosition) * 100).toInt()
        this.progress.animateProgress(progress)
    }

    /**
     * Start [intent], but check if there are in-app updates available before launching activity
     */
    private fun startAfterUpdateCheck(intent: Intent) {
        // The target activity starts, and this one finishes, only when the update check's callback
        // runs.
        val dialog = DialogFactory.showLoadingDialog(this)
        UpdateManager.checkForUpdate(this, dialog) {
            startActivity(intent)
            finish()
        }
    }
}
