/*
 * Provides a debug screen whose buttons drive the app's caches, repositories, sync and version
 * checker by hand, and report results through toasts, snackbars and logs. On setup it wires each
 * button, then loads a snapshot of local and remote data into nullable fields that showDebugInfo
 * prints once the load completes. Most actions follow one pattern: show the loading dialog, run
 * blocking repository calls inside a deferred Rx source bound to the activity lifecycle, then
 * dismiss the dialog and either report success or pass the error to showError. Extension functions
 * after the class build exams and save question-of-the-day answers for these actions.
 */
package com.cyriro.debug

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.clepbiology.R
import com.cyriro.cache.AnswerRecord
import com.cyriro.cache.AnswerRecordRepository
import com.cyriro.cache.Exam
import com.cyriro.cache.ExamRepository
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.QuestionMetrics
import com.cyriro.cache.QuestionsMetadata
import com.cyriro.cache.SessionManager
import com.cyriro.cache.UserAppMetadata
import com.cyriro.base.BaseActivity
import com.cyriro.data.Question
import com.cyriro.dialog.DialogFactory
import com.cyriro.event.ExamFinishedEvent
import com.cyriro.exam.ExamConfig
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.feature.exam.ExamActivity
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.feature.profile.PremiumPathFragment
import com.cyriro.feature.upgrade.PaymentPath
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.job.SyncAfterExamJob
import com.cyriro.model.ExamWithQuestions
import com.cyriro.platform.DateUtils
import com.cyriro.platform.QotdScheduler
import com.cyriro.update.Version
import io.reactivex.Completable
import io.reactivex.Single
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.Random
import com.cyriro.cache.QotdRepository
import com.cyriro.platform.PremiumManager
import io.reactivex.functions.Consumer

class DebugActivity: BaseActivity() {
    /**
     * Only the most recent loading dialog is kept here; showLoadingDialog overwrites it on each
     * call, so dismissLoadingDialog closes just that latest one.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * These snapshot fields are set by the loader in setupView, which calls showDebugInfo only
     * after every step succeeds; remoteMetrics is the exception, staying null when its remote
     * fetch fails while the rest still load.
     */
    private var metrics: Collection<QuestionMetrics>? = null
    private var contentItems: Collection<Question>? = null
    private var remoteMetrics: List<QuestionMetrics>? = null
    private var localContent: QuestionsMetadata? = null
    private var userAppMetadata: UserAppMetadata? = null
    private var exams: List<Exam>? = null
    private var examAnswerRecords: List<AnswerRecord>? = null
    private var qotdAnswerRecords: List<AnswerRecord>? = null

    /**
     * Inflated with attachToRoot false, so parent only supplies layout parameters and the returned
     * view is not yet added to it.
     */
    override fun createView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
    return inflater.inflate(com.cyriro.clepbiology.R.layout.activity_debug, parent, false)
    }

    /**
     * Wires the toolbar and each button first, then starts the snapshot load whose result fills
     * the debug text.
     */
    override fun setupView(view: View, savedInstanceState: Bundle?) {
        findViewById<Toolbar>(R.id.toolbar).title = "Here Be Dragons"
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(com.cyriro.clepbiology.R.drawable.ic_arrow_back_white_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { this@DebugActivity.onBackPressed() }

        findViewById<Button>(R.id.buttonDoSomething).setOnClickListener { this.setRemoteContentVersion() }
        findViewById<Button>(R.id.buttonTakeExam).setOnClickListener { this@DebugActivity.takeExam() }
        findViewById<Button>(R.id.buttonTakeExamWithPictures).setOnClickListener { this.takeExamWithPictures() }
        findViewById<Button>(R.id.buttonLogMetrics).setOnClickListener { this.logMetrics() }
        findViewById<Button>(R.id.buttonCheckForUpdateInBackground)
                .setOnClickListener { this.checkForContentInBackground() }
        findViewById<Button>(R.id.buttonSync).setOnClickListener { this.syncContent() }
        findViewById<Button>(R.id.buttonShowAllVersions).setOnClickListener { this.showAllVersions() }
        findViewById<Button>(R.id.buttonAddQotd).setOnClickListener { this.pickQotdDate() }
        findViewById<Button>(R.id.buttonClearMemoryCache).setOnClickListener { this.clearMemoryCache() }
        findViewById<Button>(R.id.buttonClearUser).setOnClickListener { this.clearUser() }
        findViewById<Button>(R.id.buttonShowBridge).setOnClickListener { }
        findViewById<Button>(R.id.buttonPremiumPath).setOnClickListener {
            // The tapped row index selects from this same list, so the fragment receives exactly
            // the path shown; UPGRADE mode is used for all three.
            val paths = listOf(PaymentPath.Ultimate, PaymentPath.Classic, PaymentPath.Free)
            MaterialDialog.Builder(this)
                    .title("Choose path to display")
                    .items(paths)
                    .itemsCallback { _, _, index, _ ->
                        PremiumPathFragment.newInstance(paths[index], UpgradeMode.UPGRADE)
                                .show(supportFragmentManager, "path")
                    }
                    .show()
        }

        findViewById<Button>(R.id.buttonLicenseExpiration).setOnClickListener {
            // Starts the picker on the stored expiration date when one exists, otherwise on today.
            val calendar = Calendar.getInstance()
            currentProfile.licenseExpirationDate?.let {
                calendar.time = it
            }

            DialogFactory.showDatePickerDialog(
                    supportFragmentManager,
                    calendar) { year: Int, month: Int, dayOfMonth: Int ->
                val newCalendar = Calendar.getInstance()
                // Only year, month and day are overwritten, so the saved date keeps the current
                // time of day; month goes straight into Calendar.MONTH, which counts January as 0.
                newCalendar.set(Calendar.YEAR, year)
                newCalendar.set(Calendar.MONTH, month)
                newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                // Updates the in-memory profile first, then persists that same object through
                // SessionManager.
                currentProfile.licenseExpirationDate = newCalendar.time
                SessionManager.saveUserAppMetadata(currentProfile)
                showSnackbar("License expiration date set to " +
                            DateUtils.dateFormat.format(newCalendar.time) +
                ". Relaunch the app for things to take effect", 0)
                }
        }
        findViewById<Button>(R.id.buttonOnboarding).setOnClickListener {
            val intent = OnboardingCreateAccountActivity.createIntent(this)
            startActivity(intent)

        }

        // Deferred so the blocking reads run only when subscribed. Each blockingGet waits for its
        // source; an exception from any step except the remote metric fetch ends the chain,
        // skipping showDebugInfo and showing the error instead.
        Completable.defer {
            metrics = QuestionMetricCache.loadAllMetrics().blockingGet().values
            contentItems = QuestionCache.getQuestionsSingle().blockingGet().values

            // A failed remote fetch is logged and swallowed so the local snapshot still shows;
            // remoteMetrics then prints as null.
            try {
                remoteMetrics = QuestionMetricCache.fetchMetrics().blockingGet()
            } catch (e: Exception) {
                Timber.e(e)
            }

            localContent = QuestionCache.metadataSingle.blockingGet()
            exams = ExamRepository.loadCachedExams().blockingGet()
            // One load feeds both lists: records tied to an exam count as exam answers and records
            // with no exam count as QOTD answers, so the two sizes always sum to the total loaded.
            val answerRecords = AnswerRecordRepository.loadLocalRecords().blockingGet()
            examAnswerRecords = answerRecords.filter { it.exam != null }
            qotdAnswerRecords = answerRecords.filter { it.exam == null }
            userAppMetadata = SessionManager.fetchUserAppMetadataFor(currentUser).blockingGet().get()
            Completable.complete()
        }
        .bindToLifecycle(this)
        .subscribe(
                { showDebugInfo() },
                { showError(it) }
        )

        Single.defer { Single.just(QuestionsMetadata.createQuery().find()) }
                .bindToLifecycle(this)
                .subscribe(
                        { },
                        { showError(it) }
                )
    }

    /**
     * Builds the text by concatenation; Kotlin string templates render a null field or null-safe
     * chain as the word null, e.g. absent knowledgeAreas shows "Number of knowledge areas: null".
     */
    private fun showDebugInfo() {
        val textView = findViewById<TextView>(R.id.textStuff)
        var text = ""
        text += "User ID: ${currentUser.objectId}\n"
        text += "User App Metadata ID: ${currentProfile.objectId}\n"
        text += "Local Questions Version: ${localContent?.version}\n"
        text += "Number of questions: ${localContent?.numberOfQuestions}\n"
        text += "Number of knowledge areas: ${localContent?.knowledgeAreas?.size}\n"
        text += "Metrics: ${metrics?.size}\n"
        text += "Remote Metrics: ${remoteMetrics?.size}\n"
        text += "Exams: ${exams?.size}\n"
        text += "Exam answer records: ${examAnswerRecords?.size}\n"
        text += "QOTD answer records: ${qotdAnswerRecords?.size}\n"
        text += "User App Metadata content version: ${userAppMetadata?.currentContentVersion}"
        textView.text = text
    }

    private fun dismissLoadingDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Indeterminate spinner; it is cancelable, so closing it does not stop the subscribed work,
     * which still calls dismissLoadingDialog when it ends.
     */
    private fun showLoadingDialog() {
        progressDialog = MaterialDialog.Builder(this)
                .title("Doing stuff")
                .content("Please wait...")
                .progress(true, -1)
                .cancelable(true)
                .show()
    }

    /**
     * Loads every local metric, logs the count and then one line per metric with its serial and
     * experience count; the toast points to logcat because nothing is shown on screen.
     */
    private fun logMetrics() {
        showLoadingDialog()

        QuestionMetricCache.loadAllMetrics()
                .bindToLifecycle(this)
                .subscribe({ metrics ->
                    dismissLoadingDialog()
                    Timber.d("Got the metrics metrics: ${metrics.values.size}")
                    Toast.makeText(this, "Check logcat for metrics", Toast.LENGTH_SHORT).show()

                    for (metric in metrics.values) {
                        Timber.d("Metric %s, experience: %d", metric.questionSerial, metric.experienceCount)
                    }
                }, {
                    dismissLoadingDialog()
                    showError(it)
                })
    }

    /**
     * The reported duration runs from just before subscription to the success callback, so it
     * covers the whole syncAll; e.g. start at 1000 ms and completion at 3500 ms gives "Sync took
     * 2500ms".
     */
    private fun syncContent() {
        showLoadingDialog()
        val startTime = System.currentTimeMillis()

        App.instance.syncManager.syncAll().bindToLifecycle(this)
                .subscribe(
                        {
                            dismissLoadingDialog()
                            val duration = "Sync took ${System.currentTimeMillis() - startTime}ms"
                            Timber.d(duration)
                            Toast.makeText(this, duration, Toast.LENGTH_SHORT).show()
                        },
                        {
                            dismissLoadingDialog()
                            showError(it)
                        }
                )
    }

    /**
     * Creates a real exam through ExamRepository, answers and grades it without opening the exam
     * screen, then schedules SyncAfterExamJob and posts ExamFinishedEvent on the default EventBus
     * for its subscribers.
     */
    private fun takeExam() {
        showLoadingDialog()
        Completable.defer {
            // createDefault sets 10 questions; this apply raises it to 100 before the exam is
            // built.
            val examConfig = ExamConfig.createDefault().apply {
                questionCount = 100
            }
            val examAndQuestions = ExamRepository.createExam(
                    examConfig,
                    PremiumManager.status
            ).blockingGet()
            // Grading happens inside the deferred block, so the success callback runs only after
            // the exam has been graded.
            this.fillRandomAnswers(examAndQuestions)
            Completable.complete()
        }.bindToLifecycle(this)
            .subscribe(
                {
                    this.dismissLoadingDialog()
                    SyncAfterExamJob.schedule()
                    Snackbar.make(this.rootView, "Exam taken!", Snackbar.LENGTH_LONG).show()
                    SyncAfterExamJob.schedule()
                    EventBus.getDefault().post(ExamFinishedEvent())
                },
                {
                    this.dismissLoadingDialog()
                    showError(it)
                }
        )
    }

    /**
     * Unlike takeExam, this opens ExamActivity so the image questions are answered by hand,
     * starting at question index 0 with the timer shown; any failure, including having no image
     * questions, goes to showError.
     */
    private fun takeExamWithPictures() {
        Single.defer {
            val exam = getExamWithImageQuestions().blockingGet()
            Single.just(exam)
        }
                .bindToLifecycle(this)
                .subscribe(
                    { examWithQuestions ->
                        val intent = ExamActivity.createIntent(
                                this,
                                examWithQuestions.exam,
                                examWithQuestions.questions,
                                ExamDisplayConfig.create(0, true),
                                false
                        )
                        startActivity(intent)
                    },
                    { showError(it) }
                )
    }

    /**
     * Asks the version checker for its manifest and lists its versions; a null versions list ends
     * with no dialog at all.
     */
    private fun showAllVersions() {
        showLoadingDialog()
        App.instance.versionChecker.loadManifest(true)
                .bindToLifecycle(this)
                .subscribe(
                        {
                            dismissLoadingDialog()
                            val versions = it.versions

                            if (versions != null) {
                                MaterialDialog.Builder(this)
                                        .title("Versions")
                                        .items(it.versions!!)
                                        .itemsCallback { _, _, index, _ ->
                                            val version = versions[index]
                                            showVersionOptions(version)
                                        }
                                        .show()
                            }
                        },
                        {
                            dismissLoadingDialog()
                            showError(it)
                        }
                )
    }

    /**
     * Row positions 0, 1 and 2 map in order to the three option strings; version.version is forced
     * non-null, so a Version without a version string throws when any option is tapped.
     */
    private fun showVersionOptions(version: Version) {
        val options = listOf("Treat As Minor Update", "Treat As Major Update", "Switch To Version")
        MaterialDialog.Builder(this)
                .title("Choose")
                .items(options)
                .itemsCallback { _, _, index, _ ->
                    when (index) {
                        0 -> minorUpgrade(version.version!!)
                        1 -> majorUpgrade(version.version!!)
                        2 -> switchToVersion(version.version!!)
                    }
                }
                .show()
    }

    /**
     * The three version actions share this shape and differ only in the checker call:
     * selectVersion here, activateVersion for a minor upgrade, switchVersion for a switch.
     */
    private fun majorUpgrade(version: String) {
        Toast.makeText(this, "Major update to version $version", Toast.LENGTH_SHORT).show()
        showLoadingDialog()
        App.instance.versionChecker.selectVersion(version)
                .bindToLifecycle(this)
                .subscribe(
                    {
                        dismissLoadingDialog()
                        Toast.makeText(this, "Major update to version $version",
                            Toast.LENGTH_SHORT).show()
                    },
                    {
                        dismissLoadingDialog()
                        showError(it)
                    }
                )
    }

    private fun minorUpgrade(version: String) {
        Toast.makeText(this, "Minor upgrade to version $version", Toast.LENGTH_SHORT).show()
        showLoadingDialog()
        App.instance.versionChecker.activateVersion(version)
                .bindToLifecycle(this)
                .subscribe(
                    {
                        dismissLoadingDialog()
                        Toast.makeText(
                            this,
                            "Minor update to version $version",
                            Toast.LENGTH_SHORT
                        ).show()
                    },
                    {
                        dismissLoadingDialog()
                        showError(it)
                    }
                )
    }

    private fun switchToVersion(version: String) {
        Toast.makeText(this, "Switching to version $version", Toast.LENGTH_SHORT).show()
        showLoadingDialog()
        App.instance.versionChecker.switchVersion(version)
                .bindToLifecycle(this)
                .subscribe(
                        {
                            dismissLoadingDialog()
                            Toast.makeText(this, "Switched to version $version",
                                Toast.LENGTH_SHORT).show()
                        },
                        {
                            dismissLoadingDialog()
                            showError(it)
                        }
                )
    }

    /**
     * Opens a platform date picker preset to today; the chosen date goes to saveDateQuestion and,
     * on success, the QOTD goal is marked complete for the current profile and session store.
     */
    private fun pickQotdDate() {
        val calendar = Calendar.getInstance()
        val datePicker = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    val chosenDate = Calendar.getInstance()
                    // Sets only year, month and day, so the time of day stays at the moment of
                    // picking; DatePickerDialog months are zero-based, matching Calendar.
                    chosenDate.set(year, monthOfYear, dayOfMonth)
                    showLoadingDialog()

                    // Calling saveDateQuestion, and so starting its blocking loads, is put off
                    // until subscription.
                    Completable.defer { saveDateQuestion(chosenDate.time) }
                            .bindToLifecycle(this)
                            .subscribe(
                                {
                                    dismissLoadingDialog()

                                    QotdScheduler.markGoalAsComplete(
                                            currentProfile,
                                            sessionStore
                                    )
                                    Snackbar.make(
                                            rootView,
                                            "Saved QOTD",
                                            Snackbar.LENGTH_SHORT
                                    ).show()
                                }, {
                                    dismissLoadingDialog()
                                    showError(it)
                                }
                            )
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        )

        datePicker.show()
    }

    private fun checkForContentInBackground() {
        Snackbar.make(
                this.rootView,
                "Checking for content in background. Watch LogCat for more",
                Snackbar.LENGTH_SHORT
        ).show()
    }

    /**
     * Subscribes with no callbacks, so the snackbar appears right after the reset starts rather
     * than after it completes.
     */
    private fun clearMemoryCache() {
        App.instance.syncManager.resetRepositoriesAsync().subscribe()
        Snackbar.make(rootView, "Cache cleared", Snackbar.LENGTH_SHORT).show()
    }

    private fun clearUser() {
        // Nulls both the user and the app metadata held by SessionManager; the snackbar warns that
        // later code may not handle a missing user.
        SessionManager.currentUser = null
        SessionManager.setUserAppMetadata(null)
        Snackbar.make(
                rootView,
                "Set user to null. Hopefully, things will fail gracefully",
                Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * Writes 100.0.0 as the profile's content version and saves it inside the deferred block, so a
     * save failure reaches showError instead of throwing from the click handler.
     */
    private fun setRemoteContentVersion() {
        Completable.defer {
            currentProfile.currentContentVersion = "100.0.0"
            currentProfile.save()
            Completable.complete()
        }.bindToLifecycle(this)
                .subscribe(
                    { this.showSnackbar("Remote content version set to 100.0.0") },
                    { showError(it) }
                )
    }

    // region Utility
    private fun showError(throwable: Throwable) {
        // Used as the error callback everywhere; the toast appends throwable.message, which shows
        // as null for exceptions without a message.
        Timber.e(throwable)
        Toast.makeText(this, "Error, check logcat. ${throwable.message}", Toast.LENGTH_LONG).show()
    }

    /**
     * Answers every question of the new exam at random, each with a 50% chance of the stored
     * answer and otherwise the first distractor, then grades the whole exam.
     */
    private fun fillRandomAnswers(questionsAndAnswers: ExamWithQuestions) {
        val exam = questionsAndAnswers.exam
        val inProgressQuestions = questionsAndAnswers.questions
        val questions = QuestionCache.getQuestionsSingle().blockingGet()

        val random = Random()
        for (inProgressExamQuestion in inProgressQuestions) {
            // Every exam question must exist in the question cache and have at least one
            // distractor; otherwise the !! or the index throws and the exam is not graded.
            val question = questions[inProgressExamQuestion.questionId]!!
            val answer = if (random.nextBoolean()) {
                question.answer
            } else {
                question.distractors[0]
            }
            inProgressExamQuestion.answersJson = answer
        }

        // Blocks until grading finishes so any error propagates out of the caller's deferred
        // block.
        ExamRepository.gradeExam(exam, inProgressQuestions, false).blockingGet()
    }

    // endregion

    companion object
}

/**
 * Submits a QOTD answer, dated to the given date, for a question whose metric has no QOTD date
 * yet. The loop does not break, so the last such metric in map iteration order is chosen; if none
 * exists the Completable fails with IllegalStateException.
 */
fun DebugActivity.saveDateQuestion(date: Date): Completable {
    // The calendar is built once, when this function is called, and its time is passed as the
    // answer date.
    val now = Calendar.getInstance().apply { time = date }
    return Completable.defer {
        val map = QuestionMetricCache.loadAllMetrics().blockingGet()

        var dateMetric: QuestionMetrics? = null
        for (metric in map.values) {
            if (metric.qotdDate == null) {
                dateMetric = metric
            }
        }

        if (dateMetric == null) {
            throw IllegalStateException("Couldn't find a metric")
        }

        val question = QuestionCache.getQuestionBySerial(dateMetric.questionSerial).blockingGet()
        val random = Random()
        val submitCorrect = random.nextBoolean()
        // Randomly submit either the answer or the first distractor
        val text = if (submitCorrect) question.answer else question.distractors[0]
        // submitAnswer yields an error value rather than failing; a non-null one is rethrown so
        // the Completable fails and the caller shows it. The submitCorrect flag passed here
        // matches the text chosen above.
        val error = QotdRepository.submitAnswer(question, text, submitCorrect, now.time).blockingGet()
        if (error != null) {
            throw error
        }
        Completable.complete()
    }
}

fun DebugActivity.getMetadataFromRemote() = Single.defer {
    val questionNames = QuestionsMetadata.createQuery().find()
    Single.just(questionNames)
}

fun DebugActivity.logMetadata() = Consumer<List<QuestionsMetadata>> { questionNames ->
    Timber.d("Number of question metadatas in remote: ${questionNames.size}")
}

/**
 * Builds an exam from every cached question that has an image, failing when there are none.
 * createWithQuestions sets questionCount to the number of image serials, e.g. 7, and turns off
 * answer tracking; the next line then replaces that count with 100 before createExam runs.
 */
fun DebugActivity.getExamWithImageQuestions() = Single.defer {
    val map = QuestionCache.getQuestionsSingle().blockingGet()
    val imageQuestions = map.values.filter { it.questionImage != null }

    if (imageQuestions.isEmpty())
        throw Exception("No questions with images found")

    val examConfig = ExamConfig.createWithQuestions(1, imageQuestions.map { it.serial })
    examConfig.questionCount = 100
    Single.just(ExamRepository.createExam(examConfig, PremiumManager.status).blockingGet())
}
