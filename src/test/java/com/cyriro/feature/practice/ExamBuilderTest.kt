/*
 * Exercises the practice screen's exam builder end to end, along with its premium gate. The first
 * test records a purchase for a fixture user with a question bank and steps through the builder
 * pages with the shared Next button. It follows the started intents through LoadExamActivity into
 * ExamActivity, then marks answers in the local store and reopens practice to accept the resume
 * offer. The second test shows that a user with no purchase is sent to upgrade. The helpers poll
 * the main looper because loading and saving finish asynchronously.
 */
package com.cyriro.feature.practice

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.billing.PremiumStatus
import com.cyriro.cache.BankFixture
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.feature.exam.ExamActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.platform.PremiumManager
import com.google.android.material.tabs.TabLayout
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ExamBuilderTest {
    /**
     * Polls for about ten seconds at most (100 idles with 100 ms sleeps) and returns quietly on
     * timeout.
     */
    private fun settle(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
    }

    private fun practice() = Robolectric.buildActivity(PracticeActivity::class.java, PracticeActivity.createIntent(App.instance)).setup().get()

    /**
     * Waits for the activity's next started intent and returns null if none arrives. The intent is
     * captured inside the predicate because nextStartedActivity removes the intent it hands back.
     */
    private fun Activity.next(): Intent? {
        var started: Intent? = null
        settle { shadowOf(this).nextStartedActivity.also { started = it } != null }
        return started
    }

    @Test
    fun builtExamStartsAndIsOfferedForResumeLater() {
        BankFixture.newUserWithBank()
        PremiumManager.recordPurchase(Robolectric.buildActivity(Activity::class.java).get(), SessionManager.getUserAppMetadata()!!,
                "classic", PremiumStatus.CLASSIC, true, Date())
        val practice = practice()
        // All builder pages share this one fragment's Next button, so the same view is clicked for
        // every step.
        val next = practice.supportFragmentManager.fragments.filterIsInstance<ExamPageFragment>().single().requireView().findViewById<View>(R.id.buttonNext)
        next.performClick() // test mode
        next.performClick() // knowledge areas, all chosen
        val count = { practice.findViewById<SeekBar>(R.id.seekBarQuestionCount) }
        // count is a lambda so each check looks the slider up again after the page change. Its
        // progress is only set once the slider reports enabled.
        settle { count()?.isEnabled == true }
        // Progress 1 is expected to mean 5 questions, as the following assertion checks.
        count()!!.progress = 1
        assertEquals("5", practice.findViewById<TextView>(R.id.textNumberOfQuestions).text.toString())
        next.performClick()

        val load = practice.next()!!
        assertEquals(LoadExamActivity::class.java.name, load.component!!.className)
        // LoadExamActivity is built from the captured intent and in turn starts ExamActivity,
        // whose intent carries the exam used below.
        val exam = Robolectric.buildActivity(LoadExamActivity::class.java, load).setup().get().next()!!
        assertEquals(ExamActivity::class.java.name, exam.component!!.className)
        // The question list is read back from App's extras, and its five entries must match the
        // count picked on the slider.
        assertEquals(5, App.instance.getExtra<List<*>>("exam_questions")!!.size)

        // The first three were answered when the exam was left: it resumes at the third
        val questions = App.instance.getExtra<List<InProgressExamQuestion>>("exam_questions")!!
        questions.take(3).forEach { it.answersJson = "A"; it.submitted = true }
        // Pinned through the IO helper so the local store holds three submitted answers before
        // practice reopens.
        BankFixture.onIo { ParseObject.pinAll("InProgressExamQuestion", questions); true }
        val again = practice()
        // The latest dialog's title is compared with the resume_exam string to tell the resume
        // offer apart from any other dialog.
        settle { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.titleView?.text == again.getString(R.string.resume_exam) }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        val resumed = shadowOf(again).nextStartedActivity
        assertEquals(ExamActivity::class.java.name, resumed.component!!.className)
        assertEquals(exam.getParcelableExtra<InProgressExam>("exam")!!.id, resumed.getParcelableExtra<InProgressExam>("exam")!!.id)
        // Indexes are zero-based: submitted questions at 0, 1 and 2 put the starting index at 2,
        // not 3.
        assertEquals(2, resumed.getParcelableExtra<ExamDisplayConfig>("examConfig")!!.startingIndex)
    }

    @Test
    fun unpaidUserIsSentToUpgradeFromTheExamBuilderTab() {
        BankFixture.newUserWithBank()
        val practice = practice()
        // Tab 0 is the builder tab. Selecting it with no purchase must start the upgrade intent
        // and leave the pager on item 1.
        practice.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        // Only the component is compared with the intent PremiumManager builds for this user.
        val upgrade = PremiumManager.createUpgradeIntent(practice, SessionManager.getUserAppMetadata())
        assertEquals(upgrade.component, shadowOf(practice).nextStartedActivity.component)
        assertEquals(1, practice.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }
}
