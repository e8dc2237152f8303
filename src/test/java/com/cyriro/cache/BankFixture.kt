package com.cyriro.cache

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.cyriro.App
import com.cyriro.clepbiology.R
import com.cyriro.exam.ExamConfig
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.model.ExamWithQuestions
import com.cyriro.platform.PremiumManager
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test set-up: a device without local data and a new user, as on the app's first start.
 * Work runs on the io scheduler, as the app runs it (Room refuses the main thread).
 */
internal object BankFixture {

    /**
     * The caller blocks, but the block runs on an io thread.
     */
    fun <T : Any> onIo(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()

    fun newUser(): AppUser = onIo {
        // A normal permission of the manifest, which Android grants on install
        shadowOf(App.instance).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Local data and repositories are cleared before the new account, so nothing from an
        // earlier test's user is read.
        App.instance.syncManager.clearAllLocalData()
        App.instance.syncManager.resetRepositoriesAsync().blockingAwait()
        // The previous user's exam metadata is dropped as well.
        SessionManager.setUserExamMetadata(null)
        val email = "t${System.nanoTime()}@example.com"
        // A fresh address on each call, so sign-up never meets a taken account.
        SessionManager.signUp(email, "secret-1", email).blockingGet()
    }

    fun newUserWithBank(): AppUser = newUser().also {
        // Syncs after sign-up, so the question bank is there for the new user.
        onIo { QuestionCache.syncUserMetadata(App.instance).blockingGet() }
    }

    fun createExam(config: ExamConfig): ExamWithQuestions =
            onIo { ExamRepository.createExam(config, PremiumManager.status).blockingGet() }

    // Answers the exam's questions as ExamActivity does: the first right, the second wrong, the rest left open
    fun takeAndGrade(config: ExamConfig): Exam {
        val bank = onIo { QuestionCache.getQuestionsSingle().blockingGet() }
        val taken = createExam(config)
        // Takes the correct answer for the first question and distractors[1] for the second, which
        // grades one right and one wrong.
        taken.questions[0].apply { answersJson = bank.getValue(questionId).answer; submitted = true }
        taken.questions[1].apply { answersJson = bank.getValue(questionId).distractors[1]; submitted = true }
        // Questions after the second stay unanswered.
        return onIo { ExamRepository.gradeExam(taken.exam, taken.questions, false).blockingGet() }
    }

    // The dashboard's correct and attempted counts once shown, and Exam Readiness's answers and their question records
    fun progress(toDashboard: Intent): List<Any> {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, toDashboard).setup().get()
        val text = { id: Int -> dashboard.findViewById<TextView>(id).text.toString() }
        // Waits up to about ten seconds (100 rounds of 100 ms) while textRemaining is 0 or not a
        // number. Each round runs the main looper.
        repeat(100) { if (text(R.id.textRemaining).toIntOrNull() ?: 0 == 0) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
        val subjects = onIo { QuestionMetricCache.getSubjects().blockingGet() }
        // In order: correct text, attempted text, answers summed over subjects, question records
        // summed over subjects.
        return listOf(text(R.id.textCorrect), text(R.id.textAttempted), subjects.sumOf { it.answered }, subjects.sumOf { it.questionRecords.size })
    }
}
