/*
 * Follows the question of the day from the practice screen into its history and detail screens.
 * The practice activity is opened with the extra flag, the first answer row is clicked and the
 * explanation button is toggled. The history screen is then built from the intent practice
 * started, re-sorted through its filter dialog, and a row is opened into the detail screen. Lists
 * and fragments fill in asynchronously, so settle polls the main looper until the expected view
 * exists.
 */
package com.cyriro.feature.qotd

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.feature.exam.QuestionFragment
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.practice.QuestionOfTheDayFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QotdScreensTest {
    private fun settle(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
    }

    /**
     * Returns null until the RecyclerView has laid out and bound that position, which the settle
     * predicates rely on.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)?.itemView

    /**
     * Also looks one level into each fragment's child manager, since the question may sit nested
     * in a page. Returns null while none is attached.
     */
    private fun FragmentActivity.question(): QuestionFragment? = supportFragmentManager.fragments
            .flatMap { listOf(it) + it.childFragmentManager.fragments }.filterIsInstance<QuestionFragment>().firstOrNull()

    @Test
    fun questionOfTheDayIsAnsweredExplainedAndFoundInHistory() {
        BankFixture.newUserWithBank()
        val practice = Robolectric.buildActivity(PracticeActivity::class.java, PracticeActivity.createIntent(App.instance, true)).setup().get()
        val answers = { practice.question()?.view?.findViewById<RecyclerView>(R.id.listAnswers) }
        settle { answers()?.row(0) != null }
        val page = practice.supportFragmentManager.fragments.filterIsInstance<QuestionOfTheDayFragment>().single().requireView()
        val explain = page.findViewById<Button>(R.id.buttonShowExplanation)
        answers()!!.row(0)!!.performClick()
        explain.performClick()
        // The first explain click records the attempt, moving the counter to 1 while the button
        // still reads show_explanation. Only the second click opens the explanation.
        settle { SessionManager.getUserAppMetadata()!!.attemptedQotDAnswers == 1 }
        assertEquals(1, SessionManager.getUserAppMetadata()!!.attemptedQotDAnswers)
        assertEquals(practice.getString(R.string.show_explanation), explain.text.toString())
        explain.performClick()
        assertTrue(practice.question()!!.isExplanationShown)
        assertEquals(practice.getString(R.string.hide_explanation), explain.text.toString())

        page.findViewById<Button>(R.id.buttonQotdHistory).performClick()
        val history = Robolectric.buildActivity(QuestionOfTheDayHistoryActivity::class.java, shadowOf(practice).nextStartedActivity).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.list)
        settle { list.row(0) != null }
        // One attempted question gives one history row and an attempted count of 1.
        assertEquals(listOf(1, "1"), listOf(list.adapter!!.itemCount, history.findViewById<TextView>(R.id.textAttempted).text.toString()))

        // Sort: pick "incorrect answers first" in the filter dialog; the list loads again in that order
        history.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_filter, 0)
        val sort = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(4, sort.items!!.size)
        // Index 2 of the four sort options is the incorrect-first order. Setting selectedIndex
        // directly skips tapping its row.
        sort.selectedIndex = 2
        sort.getActionButton(DialogAction.POSITIVE).performClick()
        // The reload is over when the swipe-refresh spinner stops.
        settle { !history.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        assertEquals(1, list.adapter!!.itemCount)

        list.row(0)!!.performClick()
        val detail = Robolectric.buildActivity(QuestionOfTheDayDetailActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        // The detail screen is built from the intent the row click started, and its subtitle must
        // mark the question as attempted.
        assertTrue(detail.findViewById<Toolbar>(R.id.toolbar).subtitle.startsWith("Attempted "))
        detail.findViewById<Button>(R.id.buttonShowExplanation).performClick()
        assertTrue(detail.question()!!.isExplanationShown)
    }
}
