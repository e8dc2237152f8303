/*
 * Keeps completed exams and the single in-progress exam for the current user and app, using Parse
 * queries, local pins and an in-memory list. Public methods mostly wrap private Callables in
 * Single.defer or Completable.defer, so their blocking work (blockingGet calls and synchronous
 * Parse queries) runs only on subscription, on the subscriber's thread. createExam builds and pins
 * an in-progress exam, loadInProgressExam reads it back, and gradeExam submits its answers and
 * then clears those pins. The completed-exam list is shared by loading, syncing, saving and reset
 * under one lock.
 */
package com.cyriro.cache

import com.parse.ParseObject
import com.parse.ParseQuery
import com.cyriro.App
import com.cyriro.api.parse.ParseCloudAnswer
import com.cyriro.api.parse.ParseCloudExam
import com.cyriro.api.parse.ParseCloudQuestion
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.billing.PremiumStatus
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.exam.ExamConfig
import com.cyriro.model.ExamWithQuestions
import com.cyriro.platform.FlaggedQuestions
import com.cyriro.platform.AnswerChecker
import com.cyriro.platform.storage.LocalStore
import com.cyriro.sort.NullsFirstDateComparator
import com.cyriro.utils.firstOptional
import com.lanvivex.synthesize.findAll
import com.lanvivex.synthesize.findSingle
import io.reactivex.Completable
import io.reactivex.Single
import timber.log.Timber
import java.util.ArrayList
import java.util.Date
import java.util.Random
import java.util.UUID
import java.util.concurrent.Callable
import lib.common.util.Optional

object ExamRepository : BaseRepository() {

    /**
     * Thrown inside CreateExamCallable when no question metric qualifies; since that runs in
     * Single.defer, subscribers receive it as an error signal rather than an exception at call
     * time.
     */
    class NoMetricsException : Exception() {
        override val message: String
            get() = "Cannot create exam. No metrics found"
    }

    /**
     * An empty list means "not loaded yet": loadCachedExams then reads from the "Exam" pin, and
     * addCachedExam skips adding.
     */
    private val cachedExams: MutableList<Exam> by lazy { ArrayList<Exam>() }

    /**
     * Guards every read and write of cachedExams in the callables, addCachedExam and reset.
     */
    private val lock = Any()

    /**
     * A fresh query is built on each access, so the fromPin applied in LoadExamsCallable does not
     * carry over into observeExams.
     */
    private val examQuery: ParseQuery<Exam>
        get() {
            val query = Exam.createQuery(currentUser, appId)
            query.orderByDescending("examDate")
            return query
        }

    /**
     * Unpins both in-progress labels synchronously on subscription; GradeExamCallable awaits this
     * only after a successful submission.
     */
    fun clearLocalExams(): Completable {
        return Completable.defer {
            ParseObject.unpinAll("InProgressExam")
            ParseObject.unpinAll("InProgressExamQuestion")
            Completable.complete()
        }
    }


    /**
     * Runs the exam query without fromPin, unlike LoadExamsCallable, so it is not limited to
     * pinned exams; SyncExamsCallable uses its result to replace the cache.
     */
    fun observeExams(): Single<List<Exam>> {
        return examQuery.findSingle()
    }

    /**
     * Served from cachedExams when it has entries, otherwise from the "Exam" pin, whose result
     * then fills the cache.
     */
    fun loadCachedExams(): Single<List<Exam>> {
        return Single.defer(LoadExamsCallable)
    }


    fun loadInProgressExam(): Single<Optional<ExamWithQuestions>> {
        return Single.defer(LoadInProgressExamCallable)
    }

    /**
     * Emits true after replacing the cache and local store with the query result; any Exception is
     * logged and turned into false instead of an error.
     */
    fun syncExams(): Single<Boolean> {
        return Single.defer(SyncExamsCallable)
    }

    /**
     * A metric qualifies when its knowledge area is in includedSubjects and
     * QuestionMetricCache.isAvailable accepts it for premiumStatus; the flagged check is added
     * only when flaggedOnly is set.
     */
    private fun isQuestionEligible(
        metric: QuestionMetrics, premiumStatus: PremiumStatus, flaggedOnly: Boolean, includedSubjects: List<String>
    ): Boolean {
        val includedKa = includedSubjects.contains(metric.knowledgeArea)
        val match = includedKa && QuestionMetricCache.isAvailable(metric, premiumStatus)

        // When set, only flagged questions qualify.
        return if (flaggedOnly) {
            match && FlaggedQuestions.isFlagged(metric.questionSerial)
        } else {
            match
        }
    }

    /**
     * Appends only to an already loaded cache: adding to an empty one would make LoadExamsCallable
     * treat a one-item list as loaded and skip reading the pin.
     */
    private fun addCachedExam(exam: Exam) {
        synchronized(lock) {
            if (cachedExams.isNotEmpty()) cachedExams.add(exam)
        }
    }

    /**
     * Both pins run in the background and are not awaited, so a load right after this may not yet
     * see them.
     */
    fun saveInProgressExam(
        exam: InProgressExam, questions: List<InProgressExamQuestion>
    ) {
        exam.pinInBackground("InProgressExam")
        ParseObject.pinAllInBackground("InProgressExamQuestion", questions)
    }

    fun gradeExam(
        inProgressExam: InProgressExam, inProgressExamQuestions: List<InProgressExamQuestion>, gradeNow: Boolean
    ): Single<Exam> {
        return Single.defer(
            GradeExamCallable(
                inProgressExamQuestions, inProgressExam, gradeNow
            )
        )
    }

    /**
     * Updates the memory cache first (only if already loaded), then hands the exam to LocalStore
     * under the "Exam" key.
     */
    fun saveExam(exam: Exam) {
        addCachedExam(exam)
        LocalStore.save("Exam", exam)
    }

    fun saveExamHistory(examHistory: ExamHistory) {
        LocalStore.save("ExamHistory", examHistory)
    }

    fun createExam(config: ExamConfig, premiumStatus: PremiumStatus): Single<ExamWithQuestions> {
        return Single.defer(
            CreateExamCallable(
                config, premiumStatus
            )
        )
    }

    /**
     * Clearing the cache makes the next loadCachedExams read from the pin again.
     */
    override fun reset() {
        super.reset()

        synchronized(lock) {
            cachedExams.clear()
        }
    }

    private class CreateExamCallable(
        private val config: ExamConfig, private val premiumStatus: PremiumStatus
    ) : Callable<Single<ExamWithQuestions>> {
        override fun call(): Single<ExamWithQuestions> {
            // The metadata supplies the default knowledge-area list, which is used when the
            // config's list is null.
            val questionsMetadata =
                QuestionCache.metadataSingle.blockingGet()
            val includedKnowledgeAreas: List<String> =
                config.includedKnowledgeAreas ?: questionsMetadata.knowledgeAreas
            val inProgressExam = InProgressExam()
            val examGuid = UUID.randomUUID().toString()
            inProgressExam.id = examGuid
            inProgressExam.creationDate = Date()
            inProgressExam.durationSeconds = 0
            inProgressExam.examMode = config.examMode
            val unansweredQuestionsInRange: MutableList<QuestionMetrics> = ArrayList()
            // Explicit serials bypass the eligibility filter completely, so premium availability,
            // knowledge area and the flagged-only setting are not checked for them.
            val questionSerials = config.questionSerials
            if (questionSerials != null) {
                val metrics = QuestionMetricCache.getMetricsForIds(questionSerials).blockingGet()
                unansweredQuestionsInRange.addAll(metrics)
            } else {
                unansweredQuestionsInRange.addAll(QuestionMetricCache.loadAllMetrics().blockingGet().values.filter { metric ->
                    isQuestionEligible(metric, premiumStatus, config.flaggedQuestionsOnly, includedKnowledgeAreas)
                })
            }

            if (unansweredQuestionsInRange.isEmpty()) {
                throw NoMetricsException()
            }

            // This sort decides which questions survive the cut below; the shuffle afterwards only
            // randomizes the order of the questions that were kept.
            unansweredQuestionsInRange.sortWith(NullsFirstDateComparator())

            // Example: questionCount 10 with 25 candidates keeps the first 10 in sorted order;
            // with 4 candidates size is 4 and the whole list is used without copying. A
            // questionCount of 0 gives an exam with no questions.
            val size = Math.min(config.questionCount, unansweredQuestionsInRange.size)
            val sample = if (unansweredQuestionsInRange.size == size) unansweredQuestionsInRange else unansweredQuestionsInRange.take(size).toMutableList()

            sample.shuffle()

            val rand = Random()

            val inProgressExamQuestions: MutableList<InProgressExamQuestion> = ArrayList()
            // Each order value is the question's position after the shuffle, from 0 to size-1, and
            // each question stores its own random seed.
            sample.withIndex().mapTo(inProgressExamQuestions) { (index, metric) ->
                val inProgressExamQuestion = InProgressExamQuestion()
                inProgressExamQuestion.questionId = metric.questionSerial
                inProgressExamQuestion.setExamId(inProgressExam.id)
                inProgressExamQuestion.setOrder(index)
                inProgressExamQuestion.seed = rand.nextLong()
                inProgressExamQuestion
            }
            // Pinned in the background under the labels that LoadInProgressExamCallable and
            // clearLocalExams use; the Single emits without waiting for the pins.
            inProgressExam.pinInBackground("InProgressExam")
            ParseObject.pinAllInBackground("InProgressExamQuestion", inProgressExamQuestions)
            return Single.just(
                ExamWithQuestions(
                    inProgressExam, inProgressExamQuestions
                )
            )
        }

    }

    /**
     * Takes the first result of InProgressExam.createQuery, if there is one, and loads its
     * questions synchronously by exam id; with none it emits an empty Optional rather than an
     * error.
     */
    private object LoadInProgressExamCallable : Callable<Single<Optional<ExamWithQuestions>>> {
        override fun call(): Single<Optional<ExamWithQuestions>> {
            var optionalExamWithQuestions = Optional<ExamWithQuestions>()
            val inProgressExamOptional = InProgressExam.createQuery().firstOptional()
            if (inProgressExamOptional.hasValue) {
                val exam = inProgressExamOptional.get()!!
                val examId = exam.id
                val query = InProgressExamQuestion.createQueryForExam(examId)
                val inProgressExamQuestions = query.find()
                val examWithQuestions = ExamWithQuestions(exam, inProgressExamQuestions)
                optionalExamWithQuestions = Optional(examWithQuestions)
            }
            return Single.just(optionalExamWithQuestions)
        }
    }

    private class GradeExamCallable(
            private val questions: List<InProgressExamQuestion>,
            private val exam: InProgressExam,
            private val gradeNow: Boolean) : Callable<Single<Exam>> {

        override fun call(): Single<Exam> {
            // The exam GUID comes from the brand config, not from the in-progress exam's own id.
            val cloudInProgressExam =
                    ParseCloudExam(
                        App.instance.brandConfigHelper.examGuid,
                        exam.creationDate, exam.examMode,
                        exam.durationSeconds,
                        appId,
                        gradeNow)

            val questionIds =
                    ArrayList<String>(questions.size)
            questions.mapTo(questionIds) {
                it.questionId
            }
            // Fetches all referenced questions in one batch; every answered question must be in
            // this result, or the find below throws.
            val examQuestions =
                    QuestionCache.getQuestionsBySerials(questionIds).blockingGet()

            val parseCloudAnswers = ArrayList<ParseCloudAnswer>()

            // Questions whose answersJson is null are skipped, so unanswered questions send no
            // record. Example: 3 questions with 2 answered give 2 ParseCloudAnswers.
            questions.mapNotNullTo(
                    parseCloudAnswers
            ) { inProgressExamQuestion ->
                inProgressExamQuestion.answersJson?.let {
                    val question = examQuestions.find { it.serial == inProgressExamQuestion.questionId }!!
                    val isCorrect =
                            AnswerChecker.isCorrect(
                                    question,
                                    it
                            )
                    val answerText = question.getAnswerLabel(it)
                    val isFlagged =
                            FlaggedQuestions.isFlagged(question.serial)
                    // An empty label is reported to analytics with the answer code, but the answer
                    // is still submitted.
                    if (answerText.isEmpty()) {
                        AnalyticsTracker.trackUnknownAnswerChoice(
                                question.serial, it
                        )
                    }
                    val cloudQuestion =
                            ParseCloudQuestion(
                                    question.isClassic,
                                    isFlagged,
                                    question.isFree,
                                    question.knowledgeArea,
                                    question.serial
                            )
                    ParseCloudAnswer(
                            Date(),
                            isCorrect, tracker = false,
                            answerCode = it,
                            answerText = answerText,
                            question = cloudQuestion
                    )
                }
            }

            // Pins are cleared only after recording succeeds, so a failure here leaves the
            // in-progress exam stored on the device.
            val gradedExam = AnswerRecordRepository.recordQuizAnswers(cloudInProgressExam, parseCloudAnswers)!!

            clearLocalExams()
                    .blockingAwait()

            return Single.just(gradedExam)
        }
    }

    private object LoadExamsCallable : Callable<Single<List<Exam>>> {
        override fun call(): Single<List<Exam>> {
            // The pin query runs while the lock is held, so concurrent loads wait and only one of
            // them fills the cache.
            synchronized(lock) {
                if (cachedExams.isEmpty()) {
                    val query = examQuery
                    query.fromPin("Exam")
                    val exams = query.findAll().toMutableList()

                    // Sort by exam date, oldest first
                    if (exams.size > 1) {
                        exams.sortWith(ExamDateComparator())
                    }
                    cachedExams.clear()
                    cachedExams.addAll(exams)
                    return Single.just(exams)
                }
                // Returns a copy, so callers cannot change the shared list outside the lock.
                return Single.just(cachedExams.toList())
            }
        }

        private class ExamDateComparator : Comparator<Exam> {
            override fun compare(o1: Exam, o2: Exam): Int {
                return compareValues(o1.examDate, o2.examDate)
            }
        }
    }

    private object SyncExamsCallable : Callable<Single<Boolean>> {
        override fun call(): Single<Boolean> {
            Timber.d("start sync exams")
            return try {
                val timeStart = System.currentTimeMillis()
                val cloudExams = observeExams().blockingGet()
                // The cache keeps the query's own order here, without the ascending re-sort that
                // LoadExamsCallable applies.
                synchronized(lock) {
                    cachedExams.clear()
                    cachedExams.addAll(cloudExams)
                }
                LocalStore.replaceAll("Exam", cloudExams)
                // Timber.tag applies only to the next log call, so only the timing line below uses
                // it.
                Timber.tag("PerfMatters")
                Timber.d("Sync exams - ${System.currentTimeMillis() - timeStart}ms")
                Single.just(true)
            } catch (e: Exception) {
                Timber.e(e)
                Single.just(false)
            }
        }
    }
}
