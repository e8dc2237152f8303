/*
 * Walks the exam lifecycle for a new user who has the imported bank. It picks questions by premium
 * tier, knowledge area and flags, grades a taken exam, syncs it to the cloud and reads it back. It
 * then summarises the results for Exam Readiness. setUp gives each test a new user with no local
 * data other than the bank. BankFixture.takeAndGrade answers one question right, one wrong and
 * leaves the rest open; the counts asserted below follow from that.
 */
package com.cyriro.cache

import android.app.Activity
import com.cyriro.App
import com.cyriro.billing.PremiumStatus
import com.cyriro.cache.BankFixture.createExam
import com.cyriro.cache.BankFixture.onIo
import com.cyriro.cache.BankFixture.takeAndGrade
import com.cyriro.exam.ExamConfig
import com.cyriro.extensions.averagePercentageCorrect
import com.cyriro.model.ExamWithQuestions
import com.cyriro.platform.FlaggedQuestions
import com.cyriro.platform.PremiumManager
import com.cyriro.stats.ProgressCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ExamFlowTest {

    private val molecular = "Molecular and Cellular Biology"
    private val population = "Population Biology"
    /**
     * Each access queries the cache again on the io scheduler and returns a map from serial to
     * question.
     */
    private val bank get() = onIo { QuestionCache.getQuestionsSingle().blockingGet() }

    @Before
    fun setUp() {
        BankFixture.newUserWithBank()
    }

    private fun serialsOf(exam: ExamWithQuestions) = exam.questions.map { it.questionId }.toSet()

    @Test
    fun unpaidUserGetsAnExamOfFreeQuestionsFromTheChosenArea() {
        assertEquals(PremiumStatus.FREE, PremiumManager.status)
        val freePopulation = bank.values.filter { it.isFree && it.knowledgeArea == population }.map { it.serial }.toSet()

        val exam = createExam(ExamConfig(questionCount = 5, includedKnowledgeAreas = listOf(population)))
        assertEquals(freePopulation, serialsOf(exam))
        // The bank holds only 3 free Population Biology questions, so asking for 5 returns exactly
        // those 3 rather than padding the exam.
        assertEquals(3, freePopulation.size)

        val short = createExam(ExamConfig(questionCount = 2, includedKnowledgeAreas = listOf(population)))
        assertEquals(2, short.questions.size)
        // Asking for 2 of the 3 takes a subset of them.
        assertTrue(freePopulation.containsAll(serialsOf(short)))
    }

    @Test
    fun flaggedOnlyExamTakesTheFlaggedQuestionsTheUserMayHave() {
        // BIO-0010 is free, BIO-0004 classic
        onIo { FlaggedQuestions.toggleFlag("BIO-0010"); FlaggedQuestions.toggleFlag("BIO-0004") }
        val flaggedOnly = ExamConfig(questionCount = 10, flaggedQuestionsOnly = true)
        // BIO-0004 is flagged but is a classic question, so the free user gets only BIO-0010,
        // although 10 questions were asked for.
        assertEquals(setOf("BIO-0010"), serialsOf(createExam(flaggedOnly)))

        val error = assertThrows(RuntimeException::class.java) {
            createExam(flaggedOnly.copy(includedKnowledgeAreas = listOf(population)))
        }
        // No flagged question the user may have lies in Population Biology; blockingGet surfaces
        // the failure as a RuntimeException whose cause is NoMetricsException.
        assertTrue(error.cause is ExamRepository.NoMetricsException)
    }

    @Test
    fun classicPurchaseOpensClassicButNotUltimateQuestions() {
        // recordPurchase only needs an Activity instance, so one that is built but not set up is
        // enough.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        PremiumManager.recordPurchase(activity, SessionManager.getUserAppMetadata()!!, "classic", PremiumStatus.CLASSIC, true, Date())
        assertEquals(PremiumStatus.CLASSIC, PremiumManager.status)

        val exam = createExam(ExamConfig(questionCount = 30))
        val questions = serialsOf(exam).map { bank.getValue(it) }
        // Thirty were asked for but only 18 come back: the 9 free and 9 classic questions of the
        // 27-question bank.
        assertEquals(18, questions.size)
        assertTrue(questions.all { it.isFree || it.isClassic })
    }

    @Test
    fun finishedExamIsGradedRecordedAndReadBack() {
        val graded = takeAndGrade(ExamConfig(questionCount = 3, includedKnowledgeAreas = listOf(molecular)))
        assertEquals(1, graded.examQuestionsCorrect)
        // The question left open counts as neither correct nor wrong: 1 + 1 out of 3.
        assertEquals(1, graded.examQuestionsWrong)

        // Read back from the cloud, as the sync does
        assertTrue(onIo { App.instance.syncManager.syncAll().blockingGet() })
        val exams = onIo { ExamRepository.loadCachedExams().blockingGet() }
        assertEquals(listOf(graded.objectId), exams.map { it.objectId })
        val records = onIo { AnswerRecordRepository.getRecordsForExam(exams[0]).blockingGet() }
        // false sorts before true, so sorting by !isCorrectAnswer puts the correct record first
        // whatever order the records were stored in.
        assertEquals(listOf(true, false), records.sortedBy { !it.isCorrectAnswer }.map { it.isCorrectAnswer })
        val wrong = records.single { !it.isCorrectAnswer }
        // The wrong record keeps the very distractor the fixture chose.
        assertEquals(listOf(bank.getValue(wrong.questionSerial).distractors[1]), wrong.selectedAnswers)

        val metrics = QuestionMetricCache.metricsMap
        // Only the two submitted questions have records, and exactly those are marked viewed; the
        // open third is not.
        assertEquals(records.map { it.questionSerial }.toSet(), metrics.values.filter { it.hasViewed }.map { it.questionSerial }.toSet())
        assertFalse(onIo { ExamRepository.loadInProgressExam().blockingGet() }.hasValue)

        // The list read before stays as it was when another exam is recorded
        takeAndGrade(ExamConfig(questionCount = 3, includedKnowledgeAreas = listOf(molecular)))
        // exams is a list read earlier, so grading a second exam does not change it.
        assertEquals(1, exams.size)
    }

    @Test
    fun readinessSummarisesAnswersByKnowledgeArea() {
        val exam = takeAndGrade(ExamConfig(questionCount = 3, includedKnowledgeAreas = listOf(molecular)))

        val subjects = onIo { QuestionMetricCache.getSubjects().blockingGet() }.associateBy { it.knowledgeArea }
        // All three knowledge areas are listed, including those with no answers.
        assertEquals(3, subjects.size)
        val answered = subjects.getValue(molecular)
        assertEquals(listOf(3, 2, 1), listOf(answered.total, answered.answered, answered.correct))
        assertEquals(1, answered.exams.size)
        assertEquals(listOf(3, 0, 0), subjects.getValue(population).let { listOf(it.total, it.answered, it.correct) })

        val stats = onIo { QuestionMetricCache.getExamStats().blockingGet() }
        // examAverage 50 is 1 correct of the 2 answered, not of the 3 asked, and
        // averagePercentageCorrect agrees.
        assertEquals(listOf(1, 2, 9, 50), listOf(stats.correct, stats.attempted, stats.total, stats.examAverage))
        assertEquals(50, listOf(exam).averagePercentageCorrect())

        // computeForExam gives one entry for each knowledge area in the exam; this exam covers
        // only one area.
        val progress = ProgressCalculator.computeForExam(exam, answered.questionRecords).single()
        assertEquals(molecular, progress.name)
        assertEquals(listOf(1, 1), listOf(progress.correct, progress.incorrect))
    }
}
