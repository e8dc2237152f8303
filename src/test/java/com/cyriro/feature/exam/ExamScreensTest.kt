/*
 * Walks the exam flow across its screens: loading and taking an exam, the question list, scoring,
 * the results with categories and review, the subject view, history and the image viewer. Each
 * test first makes a user with a bank. The test then either takes an exam through LoadExamActivity
 * or grades one directly through gradedExam, and opens each following screen from the intent the
 * previous one started. settle advances the main looper's clock in steps and fails only when a
 * named wait runs out. open builds whatever activity an intent names and settles it, and next
 * waits for the intent a screen starts. bank supplies the cached questions, so a test can pick the
 * right answer or a distractor for the question on screen.
 */
package com.cyriro.feature.exam

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.BankFixture.onIo
import com.cyriro.cache.Exam
import com.cyriro.cache.ExamRepository
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.clepbiology.R
import com.cyriro.exam.ExamConfig
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.platform.FlaggedQuestions
import com.cyriro.sort.CreationDateComparator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExamScreensTest {
    private val app = App.instance
    private val molecular = "Molecular and Cellular Biology"
    /**
     * Declared as a getter, so every use reads the cache again and picks up questions synced after
     * the test started. Questions are looked up by serial.
     */
    private val bank get() = onIo { QuestionCache.getQuestionsSingle().blockingGet() }

    /**
     * With no name it makes five steps and returns. With a name it makes up to 100 steps, returns
     * as soon as until holds, and otherwise fails with "waited for <what>". Each step advances
     * looper time by 100 ms and then sleeps 50 ms of real time so background threads can finish.
     */
    private fun settle(what: String = "", until: () -> Boolean = { false }) {
        repeat(if (what.isEmpty()) 5 else 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
            Thread.sleep(50)
        }
        assertTrue("waited for $what", what.isEmpty())
    }

    /**
     * The class comes from the intent's component, so one helper opens any screen. The cast is
     * unchecked, so a T that does not match that class fails only where the result is used as T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
            .also { settle() }

    private fun next(from: Activity): Intent {
        var started: Intent? = null
        // The lambda keeps the intent it consumes, because reading nextStartedActivity again would
        // return the next launch or null.
        settle("a screen from ${from.javaClass.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /**
     * Depth-first text collection: a group contributes its children's texts in order, a TextView
     * contributes its text, and any other view contributes nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    private fun Activity.toolbar() = findViewById<Toolbar>(R.id.toolbar)

    // The question page the exam shows now, and its question
    private fun ExamActivity.page() = supportFragmentManager.fragments.filterIsInstance<QuestionFragment>().single { it.isMenuVisible }
    /**
     * The fragment's argument holds the question serial, which is used to look the question up in
     * the bank.
     */
    private fun ExamActivity.question() = bank.getValue(page().requireArguments().getString("QuestionFragment.question_serial")!!)

    private fun ExamActivity.answer(text: String) {
        // Clicks the first answer row whose texts contain the given text, and first fails when no
        // row does.
        page().requireView().findViewById<RecyclerView>(R.id.listAnswers).rows().first { text in texts(it) }.performClick()
        settle()
    }

    /**
     * Opens LoadExamActivity, then opens whatever screen it starts, which is expected to be the
     * exam.
     */
    private fun takeExam(intent: Intent): ExamActivity = open(next(open(intent)))

    private fun gradedExam(): Exam {
        // Builds a three-question exam in one knowledge area. The first question gets the right
        // answer and the second gets distractor 1, while the third stays unanswered. The tests
        // below therefore expect 50% over the two answered questions.
        val taken = BankFixture.createExam(ExamConfig(questionCount = 3, includedKnowledgeAreas = listOf(molecular)))
        taken.questions[0].apply { answersJson = bank.getValue(questionId).answer; submitted = true }
        taken.questions[1].apply { answersJson = bank.getValue(questionId).distractors[1]; submitted = true }
        // Grading runs on the IO helper and returns the graded Exam that the results screens take.
        return onIo { ExamRepository.gradeExam(taken.exam, taken.questions, false).blockingGet() }
    }

    @Test
    fun quickPracticeExamIsAnsweredFlaggedAndSubmittedForItsGrade() {
        BankFixture.newUserWithBank()
        val exam = takeExam(LoadExamActivity.createIntent(app))
        // The title reads "position/count", so the text after the slash is the question count; for
        // example, "1/10" gives 10.
        val count = exam.toolbar().title.toString().substringAfter("/").toInt()
        assertEquals("1/$count", exam.toolbar().title.toString())

        val first = exam.question()
        // Answering reveals the explanation button, and clicking it shows the page's explanation
        // and relabels the button.
        exam.answer(first.answer)
        val explanation = exam.findViewById<TextView>(R.id.buttonShowExplanation)
        assertEquals(View.VISIBLE, explanation.visibility)
        explanation.performClick()
        assertEquals(app.getString(R.string.hide_explanation), explanation.text.toString())
        assertEquals(View.VISIBLE, exam.page().requireView().findViewById<View>(R.id.rootExplanation).visibility)

        // Flagging stores the serial in FlaggedQuestions and relabels the button to unflag.
        exam.findViewById<View>(R.id.buttonFlagQuestion).performClick()
        assertTrue(FlaggedQuestions.isFlagged(first.serial))
        assertEquals(app.getString(R.string.unflag_question), exam.findViewById<TextView>(R.id.buttonFlagQuestion).text.toString())

        // View all, then pick the second question
        exam.toolbar().menu.performIdentifierAction(R.id.action_view_all, 0)
        // The list is started for a result, so its reply is delivered back by hand through
        // receiveResult below.
        val listIntent = shadowOf(exam).nextStartedActivityForResult
        val list = open<ExamQuestionListActivity>(listIntent.intent)
        val rows = list.findViewById<RecyclerView>(R.id.list)
        assertEquals(count, rows.adapter!!.itemCount)
        rows.rows()[1].performClick()
        // Picking a row finishes the list, and delivering its result moves the exam to question 2.
        assertTrue(list.isFinishing)
        shadowOf(exam).receiveResult(listIntent.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        settle("the second question") { exam.toolbar().title.toString() == "2/$count" }
        // The second question gets a wrong answer, so the exam now has one right and one wrong.
        exam.answer(exam.question().distractors[0])

        // The last question's SCORE submits; with unanswered questions after a confirmation
        while (exam.findViewById<ViewPager>(R.id.viewPager).currentItem < count - 1) {
            exam.findViewById<View>(R.id.buttonNext).performClick(); settle()
        }
        // The loop stepped forward one page at a time, and on the last page the next button reads
        // SCORE.
        assertEquals("SCORE", exam.findViewById<TextView>(R.id.textNext).text.toString())
        // Unanswered questions remain, so scoring first asks for confirmation, which the positive
        // button gives.
        exam.findViewById<View>(R.id.buttonNext).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(ExamMetricsDetailActivity::class.java.name, next(exam).component!!.className)

        // The exam appears among the cached exams only after a successful sync.
        assertTrue(onIo { app.syncManager.syncAll().blockingGet() })
        val recorded = onIo { ExamRepository.loadCachedExams().blockingGet() }.single()
        // One answer was right and one was wrong, and the unanswered questions count in neither.
        assertEquals(listOf(1, 1), listOf(recorded.examQuestionsCorrect, recorded.examQuestionsWrong))
    }

    @Test
    fun resultsOpenTheirCategoriesReviewAndSubjectView() {
        BankFixture.newUserWithBank()
        val exam = gradedExam()
        val results = open<ExamMetricsDetailActivity>(ExamMetricsDetailActivity.createIntent(app, exam))
        assertEquals("50%", results.findViewById<TextView>(R.id.textExamScore).text.toString())
        val areas = results.findViewById<RecyclerView>(R.id.listKnowledgeAreas)
        // Waits for at least two rows before searching them for the area's name.
        settle("the knowledge areas") { areas.childCount > 1 }
        assertTrue(texts(areas).contains(molecular))

        areas.rows()[0].performClick()
        val categories = open<ExamMetricsCategoryActivity>(next(results))
        val all = categories.supportFragmentManager.fragments.filterIsInstance<ExamQuestionsFragment>()
            .first { it.isMenuVisible }.requireView().findViewById<RecyclerView>(R.id.list)
        // The visible tab lists two questions, matching the two answered in gradedExam.
        assertEquals(2, all.adapter!!.itemCount)
        all.rows()[0].performClick()

        val review = open<ReviewExamActivity>(next(categories))
        // Review opens on the clicked row's question, the first of two.
        assertEquals("1/2", review.toolbar().title.toString())
        review.findViewById<View>(R.id.textNext).performClick(); settle()
        // One step reaches the last of the two questions, where the button reads DONE.
        assertEquals("DONE", review.findViewById<TextView>(R.id.textNext).text.toString())
        review.findViewById<View>(R.id.buttonShowExplanation).performClick()
        assertEquals(app.getString(R.string.hide_explanation), review.findViewById<TextView>(R.id.buttonShowExplanation).text.toString())

        // The subject view, as the readiness details open it
        val subject = onIo { QuestionMetricCache.getSubjects().blockingGet() }.single { it.knowledgeArea == molecular }
        // Opened with the same exam and the subject's question records.
        val view = open<ExamSubjectActivity>(ExamSubjectActivity.createIntent(app, molecular, exam, subject.questionRecords))
        // One correct answer out of two total gives 50%.
        assertEquals(listOf("1", "2", "50%"), listOf(R.id.textCorrect, R.id.textTotal, R.id.textSubjectScore)
            .map { view.findViewById<TextView>(it).text.toString() })
        view.findViewById<RecyclerView>(R.id.list).rows()[0].performClick()
        assertEquals(ExamMetricsDetailActivity::class.java.name, next(view).component!!.className)
    }

    @Test
    fun historyListsTheGradedExamsAndOpensTheirResults() {
        BankFixture.newUserWithBank()
        gradedExam()
        val history = open<ExamHistoryActivity>(ExamHistoryActivity.createIntent(app))
        val list = history.findViewById<RecyclerView>(R.id.list)
        // Exactly one row means that only the graded exam is listed.
        settle("the past exams") { list.childCount == 1 }
        assertEquals("1", history.findViewById<TextView>(R.id.textExamsTakenCount).text.toString())
        // The check uses contains, so any formatting around 50 passes.
        assertTrue(history.findViewById<TextView>(R.id.textAverageScoreNumber).text.contains("50"))
        list.rows()[0].performClick()
        assertEquals(ExamMetricsDetailActivity::class.java.name, next(history).component!!.className)
        // Exams without a date sort as equals, whichever comes first
        assertEquals(0, CreationDateComparator().compare(Exam(), Exam()))
    }

    @Test
    fun questionImageOpensFullScreen() {
        BankFixture.newUserWithBank()
        // Switching to content version 2.0.0 and then syncing its images puts the image files
        // under filesDir before the exam opens.
        onIo { app.versionChecker.switchVersion("2.0.0").blockingAwait(); true }
        // the images' download, which the switch schedules as TransferImagesJob
        onIo { app.versionChecker.syncImages("2.0.0").blockingAwait(); true }
        // The exam holds only BIO-0001, so its first page is the question whose image is clicked.
        val exam = takeExam(LoadExamActivity.createIntent(app,
            ExamConfig.createWithQuestions(1, listOf("BIO-0001")), ExamDisplayConfig.create(0, true)))
        exam.page().requireView().findViewById<View>(R.id.imageQuestion).performClick()

        val viewer = next(exam)
        // The viewer receives the image's relative path, which must equal the question's image
        // field and name a file under filesDir.
        val path = viewer.getStringExtra("image_path")!!
        assertEquals(bank.getValue("BIO-0001").questionImage, path)
        assertTrue(File(app.filesDir, path).isFile)
        val screen = open<ImageViewerActivity>(viewer)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.photoView).visibility)
        // The toolbar's navigation button is its first ImageButton child, and clicking it finishes
        // the viewer.
        screen.toolbar().let { t -> (0 until t.childCount).map { t.getChildAt(it) }.first { it is ImageButton } }.performClick()
        assertTrue(screen.isFinishing)
    }
}
