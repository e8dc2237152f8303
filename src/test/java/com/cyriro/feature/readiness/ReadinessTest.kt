/*
 * Checks the exam-readiness screen after the fixture user takes and grades one three-question exam
 * in a single knowledge area. The list is awaited until three subject rows and the find-tutor
 * block are visible, and the rows are keyed by their subject text. The graded subject's row then
 * opens a details screen whose counters and gauges are checked. Finally the tutor button is shown
 * to start the tutor activity.
 */
package com.cyriro.feature.readiness

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.clepbiology.R
import com.cyriro.exam.ExamConfig
import com.cyriro.feature.wyzant.WyzantTutorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReadinessTest {
    private fun settle(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
    }

    @Test
    fun readinessListsTheSubjectsAndOpensASubjectsDetails() {
        BankFixture.newUserWithBank()
        val molecular = "Molecular and Cellular Biology"
        // An exam of that subject: one answer right, one wrong, one left open
        BankFixture.takeAndGrade(ExamConfig(questionCount = 3, includedKnowledgeAreas = listOf(molecular)))

        val readiness = Robolectric.buildActivity(ExamReadinessActivity::class.java, ExamReadinessActivity.createIntent(App.instance)).setup().get()
        val list = readiness.findViewById<RecyclerView>(R.id.list)
        // Only bound rows are collected, so the count reaches 3 once the list has laid out every
        // item.
        val rows = { (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView } }
        settle { rows().size == 3 && readiness.findViewById<View>(R.id.rootFindTutor).visibility == View.VISIBLE }
        // Keying by the displayed subject makes the check independent of row order. Three distinct
        // keys also mean no subject was listed twice.
        val subjects = rows().associateBy { it.findViewById<TextView>(R.id.textSubject).text.toString() }
        assertEquals(3, subjects.size)
        assertEquals(View.VISIBLE, readiness.findViewById<View>(R.id.rootFindTutor).visibility)

        subjects.getValue(molecular).performClick()
        val details = Robolectric.buildActivity(SubjectProgressDetailsActivity::class.java, shadowOf(readiness).nextStartedActivity).setup().get()
        val shown = listOf(R.id.textSubject, R.id.textCorrect, R.id.textAttempted, R.id.textRemaining, R.id.textAverageScore, R.id.textExamsTaken)
                .map { details.findViewById<TextView>(it).text.toString() }
        // One right, one wrong and one left open give 1 correct, 2 attempted and 1 remaining. 50%
        // matches 1 correct out of 2 attempted, over 1 exam taken.
        assertEquals(listOf(molecular, "1", "2", "1", "50%", "1"), shown)
        // Advances the looper clock by one second so the gauges have settled before their alpha
        // and width are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        for (gauge in listOf(R.id.attemptedQuestionsGauge, R.id.correctQuestionsGauge).map { details.findViewById<View>(it) }) {
            assertEquals(listOf(1f, true), listOf(gauge.alpha, gauge.width > 0))
        }

        readiness.findViewById<View>(R.id.buttonFindYourTutor).performClick()
        assertEquals(WyzantTutorActivity::class.java.name, shadowOf(readiness).nextStartedActivity.component!!.className)
    }
}
