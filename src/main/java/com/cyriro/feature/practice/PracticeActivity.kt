/*
 * Hosts two pages, the exam builder and the question of the day, in a view pager kept in step with
 * a tab layout inside a drawer screen. For free users the builder tab carries a lock icon and
 * swiping is turned off. Picking that tab sends them to an upgrade screen instead, and plan and
 * subscription events from the event bus refresh this lock state. At setup, and when the builder
 * page is selected, the activity looks up an unfinished exam and offers to resume it until it has
 * asked once. Confirming the builder's last page starts loading a new exam built from the current
 * profile.
 */
package com.cyriro.feature.practice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.cyriro.App
import com.cyriro.base.DrawerActivity
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.cache.ExamRepository
import com.cyriro.cache.SessionManager
import com.cyriro.event.PlanChangedEvent
import com.cyriro.event.SubscriptionChangedEvent
import com.cyriro.exam.ExamConfig
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.extensions.startActivityWithFadeIn
import com.cyriro.extensions.furthestQuestionAnswered
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.feature.exam.ExamActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.model.ExamWithQuestions
import com.cyriro.platform.PremiumManager
import com.cyriro.platform.EventBusHelper
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_practice.*
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class PracticeActivity : DrawerActivity(), ExamPageFragment.CreateExamPagerListener {

    private lateinit var tabExamBuilder: TabLayout.Tab
    private lateinit var tabQotd: TabLayout.Tab
    private lateinit var pagerAdapter: PracticePagerAdapter
    /**
     * Stops further resume offers once set; kept across recreation through the saved instance
     * state.
     */
    private var askedAboutInProgress: Boolean = false

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            // Page 0 is the exam builder and page 1 the question of the day; selecting the
            // matching tab keeps the tab bar in step after a swipe.
            if (position == 0) {
                tabExamBuilder.select()
                if (!askedAboutInProgress) {
                    offerToResumeExam()
                }
            } else {
                tabQotd.select()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    override fun onDestroy() {
        // Pairs with the register call at the end of setupView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Refreshes the builder tab's lock icon and swipe setting when the plan changes.
     */
    @Subscribe
    fun onEvent(event: PlanChangedEvent) {
        openExamReadiness()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("asked_about_in_progress", askedAboutInProgress)
    }

    /**
     * Called by the exam builder fragment after its last page is confirmed. Builds the exam from
     * the current profile's metadata, with display starting at question 0 and the timer following
     * the profile setting, resets the builder pager after 800 ms, then saves the profile.
     */
    override fun onLastPageConfirmed() {
        val examConfig = ExamConfig.createFromMetadata(currentProfile)
        val displayConfig = ExamDisplayConfig.create(0, currentProfile!!.examBuilderShowTimer)
        val intent = LoadExamActivity.createIntent(this@PracticeActivity, examConfig, displayConfig)
        startActivityWithFadeIn(intent)
        val currentFragment = pagerAdapter!!.currentFragment
        if (currentFragment is ExamPageFragment) {
            currentFragment.resetPagerDelayed(800)
        }
        SessionManager.saveUserAppMetadata(currentProfile)
    }

    @Subscribe
    fun onEvent(event: SubscriptionChangedEvent) {
        openExamReadiness()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_practice, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        super.setupView(view, savedInstanceState)
        // An intent made by createIntent with selectQotd set to true opens on the question of the
        // day.
        val selectQotd = intent.getBooleanExtra("show_qotd", false)
        if (savedInstanceState != null) {
            // Restores the flag so a recreated activity does not ask again about an exam it
            // already offered to resume.
            askedAboutInProgress = savedInstanceState.getBoolean("asked_about_in_progress", false)
        }
        toolbar!!.setTitle(R.string.nav_practice)
        setupToolbar(toolbar)
        toolbar!!.setNavigationOnClickListener { openDrawer() }
        viewPager!!.addOnPageChangeListener(pageChangeListener)
        pagerAdapter = PracticePagerAdapter(supportFragmentManager)
        viewPager!!.adapter = pagerAdapter
        tabExamBuilder = tabLayout!!.newTab()
        // The tags identify the tabs in the selection listener below, so they must match the
        // strings checked there.
        tabExamBuilder.setTag("exam_builder")
        tabExamBuilder.setText(getString(R.string.exam_builder))
        tabLayout!!.addTab(tabExamBuilder)
        tabQotd = tabLayout!!.newTab()
        tabQotd.setTag("qotd")
        tabQotd.setText(getString(R.string.question_of_the_day))
        tabLayout!!.addTab(tabQotd)
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tag = tab.tag
                if (tag == "exam_builder") {
                    // Any status other than FREE opens the builder page. Free users get the
                    // upgrade screen instead, and the selection jumps back to the question tab,
                    // which moves the pager to page 1.
                    if (PremiumManager.status != PremiumStatus.FREE) {
                        viewPager!!.setCurrentItem(0, true)
                    } else {
                        startActivity(PremiumManager.createUpgradeIntent(this@PracticeActivity, currentProfile))
                        tabQotd.select()
                    }
                } else if (tag == "qotd") {
                    viewPager!!.setCurrentItem(1, true)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        // Free users always start on the question of the day, since the builder is locked for
        // them; the pager is moved without animation before the tab is selected.
        if (selectQotd || PremiumManager.status == PremiumStatus.FREE) {
            viewPager!!.setCurrentItem(1, false)
            tabQotd.select()
        }
        // The offer is made at setup whichever page is shown, not only when the builder page is
        // later selected.
        if (!askedAboutInProgress) {
            offerToResumeExam()
        }
        openExamReadiness()
        // Registered last, once the tabs that openExamReadiness changes exist.
        EventBusHelper.register(this)
    }

    private fun showResumeExamDialog(inProgressExam: ExamWithQuestions) {
        // Set before the dialog shows, so selecting the builder page again does not repeat the
        // offer.
        askedAboutInProgress = true
        // Resume opens the exam at its furthest answered question with the timer flag set; cancel
        // runs clearLocalExams in the background.
        MaterialDialog.Builder(this)
                .title(R.string.resume_exam)
                .content(R.string.resume_exam_message)
                .positiveText(R.string.resume)
                .onPositive { _, _ ->
                    val displayConfig = ExamDisplayConfig.create(inProgressExam.furthestQuestionAnswered(), true)
                    val intent = ExamActivity.createIntent(this@PracticeActivity, inProgressExam.exam, inProgressExam.questions, displayConfig, false)
                    startActivity(intent)
                }
                .negativeText(R.string.cancel)
                .onNegative(ResumeDialogCancelCallback)
                .show()
    }

    // Offers to resume an exam that is still in progress
    private fun offerToResumeExam() {
        // The lookup is bound to the activity lifecycle; an empty Optional means no exam is in
        // progress and nothing is shown, while a failed lookup goes to ErrorLogger.
        ExamRepository.loadInProgressExam()
                .bindToLifecycle(this)
                .subscribe(Consumer<lib.common.util.Optional<ExamWithQuestions>> { optional ->
                    if (optional.hasValue) {
                        showResumeExamDialog(optional.get()!!)
                    }
                }, ErrorLogger)
    }

    private fun openExamReadiness() {
        // Runs at setup and on every plan or subscription event, so the lock icon and swipe
        // setting follow the current premium status.
        if (PremiumManager.status == PremiumStatus.FREE) {
            tabExamBuilder.setIcon(R.drawable.ic_lock_outline_white_24dp)
        } else {
            tabExamBuilder.setIcon(null)
        }
        // With swiping off, free users cannot reach the locked builder page by swiping.
        viewPager!!.setSwipeEnabled(PremiumManager.status != PremiumStatus.FREE)
    }

    /**
     * Error handler for the in-progress lookup; besides logging, it clears local exams in the
     * background.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            Timber.e(e)
            App.instance.runInBackground(ExamRepository.clearLocalExams())
        }
    }

    /**
     * Handles the resume dialog's cancel button by clearing local exams in the background.
     */
    private object ResumeDialogCancelCallback : MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            App.instance.runInBackground(ExamRepository.clearLocalExams())
        }
    }

    companion object IntentFactory {

        /**
         * selectQotd is stored under the same extra key that setupView reads; by default the
         * activity opens on the builder page unless the user is free.
         */
        fun createIntent(context: Context, selectQotd: Boolean = false): Intent {
            val intent = Intent(context, PracticeActivity::class.java)
            intent.putExtra("show_qotd", selectQotd)
            return intent
        }
    }
}
