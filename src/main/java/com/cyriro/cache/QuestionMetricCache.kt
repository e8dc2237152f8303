/*
 * Keeps an in-memory map of per-question metric objects keyed by question serial, filled from a
 * local Parse pin or a remote query, and derives progress figures from it together with the
 * question cache and local answer records. Each public reader returns a deferred Single, so its
 * blocking work runs only on subscription and on the subscribing scheduler. The map fills through
 * loadAllMetrics or sync, which share one lock. The loaded flag stops repeated pin reads until
 * reset clears it. Questions are filtered by the current premium status before they are counted.
 */
package com.cyriro.cache

import com.parse.ParseObject
import com.parse.ParseQuery
import com.cyriro.billing.PremiumStatus
import com.cyriro.data.ExamStats
import com.cyriro.data.Question
import com.cyriro.extensions.QuestionTiers
import com.cyriro.extensions.averagePercentageCorrect
import com.cyriro.model.AccessTier
import com.cyriro.model.KnowledgeAreaSummary
import com.cyriro.model.QuestionRecord
import com.cyriro.platform.PremiumManager
import com.cyriro.platform.storage.LocalStore
import com.lanvivex.synthesize.findAll
import com.lanvivex.synthesize.findSingle
import io.reactivex.Single
import java.util.concurrent.Callable
import timber.log.Timber

object QuestionMetricCache : BaseRepository() {

    private object MetricsMapInitializer : () -> MutableMap<String, QuestionMetrics> {
        override fun invoke() = mutableMapOf<String, QuestionMetrics>()
    }

    private object ExamStatsCallable : Callable<Single<ExamStats>> {
        override fun call(): Single<ExamStats> {
            val exams = ExamRepository.loadCachedExams().blockingGet()

            val availableQuestions = QuestionCache.getQuestionsSingle().blockingGet().values
                    .filter { isQuestionAvailable(it, PremiumManager.status) }

            val answerRecords = AnswerRecordRepository.loadLocalRecords().blockingGet()
            val correctAnswersForType = answerRecords.filter { it.isCorrectAnswer }
            // Unique counts per serial: records A wrong, A correct and B wrong give numberCorrect
            // 1 and numberAnswered 2. These answered counts cover every local record, not only the
            // available questions.
            val uniqueCorrectAnswersForType = correctAnswersForType.distinctBy { it.questionSerial }
            val totalUniqueAnswersForType = answerRecords.distinctBy { it.questionSerial }

            val numberCorrect = uniqueCorrectAnswersForType.size
            val numberAnswered = totalUniqueAnswersForType.size
            val numberAvailable = availableQuestions.size
            val averageCorrect = exams.averagePercentageCorrect()

            return Single.just(ExamStats(numberCorrect, numberAnswered, numberAvailable, averageCorrect))
        }
    }

    private object LoadMetricsCallable : Callable<Single<Map<String, QuestionMetrics>>> {
        override fun call(): Single<Map<String, QuestionMetrics>> {
            synchronized(lock) {
                // The pin is read only on first use or while the map is empty, so an empty pin is
                // queried again on every call. The emitted map is the live cache instance.
                if (!loaded || cachedQuestionMetrics.isEmpty()) {
                    val query = ParseQuery.getQuery<QuestionMetrics>("TEPQuestionMetrics")
                    query.fromPin(PIN_LABEL)

                    val metrics = query.findAll()
                    putAllMetrics(metrics)
                    loaded = true
                }
                return Single.just(cachedQuestionMetrics)
            }
        }
    }

    private class MetricsForIdsCallable internal constructor(private val ids: Collection<String>) : Callable<Single<Collection<QuestionMetrics>>> {
        override fun call(): Single<Collection<QuestionMetrics>> {
            val allMetrics = loadAllMetrics().blockingGet()
            // Every id must already have a metric in the loaded map, or the `!!` throws and the
            // deferred Single errors. The result keeps the order of the ids.
            val metrics = ids.mapTo(mutableListOf()) { allMetrics[it]!! }
            return Single.just<Collection<QuestionMetrics>>(metrics)
        }
    }


    private object SubjectListCallable : Callable<Single<List<KnowledgeAreaSummary>>> {
        override fun call(): Single<List<KnowledgeAreaSummary>> {
            val allQuestionsMap = QuestionCache.getQuestionsSingle().blockingGet()
            val availableQuestions = allQuestionsMap.values.filter { isQuestionAvailable(it, PremiumManager.status) }

            // Groups only the available questions by knowledge area, so each summary's question
            // count leaves out questions locked at the current premium status.
            val questionsForKA = mutableMapOf<String, MutableList<Question>>()
            for (question in availableQuestions) {
                questionsForKA.getOrPut(question.knowledgeArea) { mutableListOf() }.add(question)
            }

            val allRecords = AnswerRecordRepository.loadLocalRecords().blockingGet()
            // Only records tied to an exam count toward subject progress.
            val recordsForType = allRecords.filter { it.exam != null }
            val metricsMap = QuestionMetricCache.loadAllMetrics().blockingGet()

            val subjects = questionsForKA
                    .filterValues { it.isNotEmpty() }
                    .map { (subject, questions) ->
                        // Records grouped in the order of the subject's questions
                        val currentRecords = questions.flatMap { question ->
                            recordsForType.filter { it.questionSerial == question.serial }
                        }

                        val records = currentRecords.mapNotNull { record ->
                            val question = questions.firstOrNull { it.serial == record.questionSerial }
                            val metric = metricsMap[record.questionSerial]
                            // A record becomes a QuestionRecord only when both its question and
                            // its metric exist. Records without a metric still count in the totals
                            // below.
                            if (question != null && metric != null) {
                                QuestionRecord(question, record, metric)
                            } else {
                                null
                            }
                        }

                        val correctAnswers = currentRecords.filter { it.isCorrectAnswer }
                        val uniqueCorrect = correctAnswers.distinctBy { it.questionSerial }.size
                        // Three records on one question, one of them correct, give
                        // totalUniqueAnswers 1 and uniqueCorrect 1.
                        val totalUniqueAnswers = currentRecords.distinctBy { it.questionSerial }.size

                        KnowledgeAreaSummary(subject, questions.size, totalUniqueAnswers, uniqueCorrect)
                                .apply {
                                    records.forEach { record ->
                                        addQuestionRecord(record)
                                    }
                                }
                    }
            return Single.just(subjects)
        }

    }

    /**
     * The constructor order is ultimate, classic, free, while isAllAnswered takes free, classic,
     * ultimate and passes them by position to the matching parameters.
     */
    private class AllAnsweredCallable(private val ultimate: Boolean,
                                      private val classic: Boolean,
                                      private val free: Boolean) : Callable<Single<Boolean>> {
        override fun call(): Single<Boolean> {
            val allQuestions = QuestionCache.getQuestionsSingle().blockingGet().values
                    .filter {
                        // A question is kept only when the flag for its tier is true.
                        when (QuestionTiers.tierOf(it)) {
                            AccessTier.ULTIMATE -> ultimate
                            AccessTier.CLASSIC -> classic
                            AccessTier.FREE -> free
                        }
                    }
                    .map { it.serial }

            val allRecords = AnswerRecordRepository.loadLocalRecords().blockingGet()
                    .filter { allQuestions.contains(it.questionSerial) }

            val answeredQuestions = allRecords.distinctBy { it.questionSerial }.size
            // True when every selected question has at least one local record. With no selected
            // questions both sides are 0, so the result is true.
            val allAnswered = answeredQuestions == allQuestions.size

            return Single.just(allAnswered)
        }
    }

    private object SyncMetricsCallable : Callable<Single<Boolean>> {
        override fun call(): Single<Boolean> {
            synchronized(lock) {
                // Any failure while fetching or generating is logged and emitted as false rather
                // than as an error. Metrics merged before the failure stay in the cache.
                return try {
                    val startTime = System.currentTimeMillis()

                    val startMetrics = System.currentTimeMillis()
                    val cloudMetrics = QuestionMetricCache.fetchMetrics().blockingGet()
                    putAllMetrics(cloudMetrics)

                    // Pinning runs in the background, so the pin can lag the in-memory map when
                    // this returns.
                    ParseObject.pinAllInBackground(PIN_LABEL, cloudMetrics)

                    // Timber.tag applies only to the next log call, so it is set again before the
                    // second timing line.
                    Timber.tag("PerfMatters")
                    Timber.d("Fetch question metrics - ${System.currentTimeMillis() - startMetrics}ms", *emptyArray<Any>())

                    Timber.d("Got metrics from sync, generating the rest", *emptyArray<Any>())
                    val allQuestions = QuestionCache.getQuestionsSingle().blockingGet()
                    // Questions with no remote metric get a default one in memory only; these
                    // defaults are not pinned here.
                    for (question in allQuestions.values) {
                        if (cachedQuestionMetrics[question.serial] == null) {
                            val metrics = createMetric(question)
                            cachedQuestionMetrics[question.serial] = metrics
                        }
                    }

                    loaded = true

                    Timber.tag("PerfMatters")
                    Timber.d("Sync question metrics - ${System.currentTimeMillis() - startTime}ms", *emptyArray<Any>())
                    Single.just(true)
                } catch (e: Exception) {
                    Timber.e(e)
                    Single.just(false)
                }
            }
        }
    }

    private class UnlockMetricsCallable(private val count: Int) : Callable<Single<Boolean>> {
        override fun call(): Single<Boolean> {
            val grouped =
                    loadAllMetrics()
                            .blockingGet().values.groupBy { it.isUnlocked }

            // Metrics that are already unlocked are saved again together with the newly unlocked
            // ones.
            val allMetrics = grouped[true]?.toMutableList() ?: mutableListOf()
            val locked = grouped[false] ?: emptyList()

            if (count > 0) {
                (0 until count).forEach { index ->
                    if (index < locked.size) {
                        allMetrics.add(locked[index].apply {
                            setFreeAndSpecial(true)
                        })
                    }
                }

                // Refresh the profile's app metadata
                SessionManager.fetchUserAppMetadataFor(currentUser)
                // Goes through saveMetrics, which updates the cache before writing to the local
                // store.
                saveMetrics(allMetrics)
            }

            return Single.just(true)
        }
    }

    private const val PIN_LABEL = "QuestionMetrics"

    /**
     * Shared by the load and sync callables, so a pin read and a remote merge never interleave.
     */
    private val lock = Object()

    /**
     * Set after a pin load or sync. Reset clears it, so the next loadAllMetrics reads the pin
     * again.
     */
    private var loaded = false

    /**
     * All cache writes go to this single lazily created instance, and reset clears it in place
     * instead of replacing it.
     */
    private val cachedQuestionMetrics: MutableMap<String, QuestionMetrics> by lazy(MetricsMapInitializer)

    /**
     * Clears the map and the loaded flag after the base reset. Pinned data stays until clearPinned
     * is called.
     */
    override fun reset() {
        super.reset()
        cachedQuestionMetrics.clear()
        loaded = false
    }

    /**
     * Returns the live map without loading it, so it stays empty until loadAllMetrics or sync has
     * run.
     */
    val metricsMap: Map<String, QuestionMetrics>
        get() = cachedQuestionMetrics

    /**
     * A later entry with the same serial overwrites an earlier one.
     */
    fun putAllMetrics(metrics: Collection<QuestionMetrics>) {
        metrics.forEach {
            cachedQuestionMetrics[it.questionSerial] = it
        }
    }

    private fun storeMetric(metric: QuestionMetrics) {
        cachedQuestionMetrics[metric.questionSerial] = metric
    }

    fun clearPinned() {
        ParseObject.unpinAll(PIN_LABEL)
    }

    fun saveMetric(questionMetrics: QuestionMetrics) {
        storeMetric(questionMetrics)
        LocalStore.save(PIN_LABEL, questionMetrics)
    }

    fun saveMetrics(questionMetrics: List<QuestionMetrics>) {
        putAllMetrics(questionMetrics)
        LocalStore.save(PIN_LABEL, questionMetrics)
    }

    /**
     * Replaces the whole cache with fresh default metrics for the given questions, dropping any
     * earlier in-memory progress, and pins them in the background.
     */
    fun refreshMetrics(questions: Collection<Question>) {
        val metrics = questions.map { createMetric(it) }
        cachedQuestionMetrics.clear()

        putAllMetrics(metrics)

        ParseObject.pinAllInBackground(PIN_LABEL, metrics)
    }


    fun fetchMetrics(): Single<List<QuestionMetrics>> = QuestionMetrics.buildQuery(currentUser, appId).findSingle()
    fun getExamStats(): Single<ExamStats> = Single.defer(ExamStatsCallable)

    fun loadAllMetrics(): Single<Map<String, QuestionMetrics>> = Single.defer(LoadMetricsCallable)

    fun getMetricsForIds(questionIds: Collection<String>): Single<Collection<QuestionMetrics>> = Single.defer(MetricsForIdsCallable(questionIds))

    fun getSubjects(): Single<List<KnowledgeAreaSummary>> = Single.defer(SubjectListCallable)

    fun sync(): Single<Boolean> = Single.defer(SyncMetricsCallable)

    fun isAllAnswered(free: Boolean, classic: Boolean, ultimate: Boolean): Single<Boolean> {
        return Single.defer(AllAnsweredCallable(ultimate, classic, free))
    }

    fun unlockMetrics(amount: Int): Single<Boolean> = Single.defer(UnlockMetricsCallable(amount))

    /**
     * Builds a default metric: hasViewed and isQotdAttempted false, experienceCount 0, free and
     * classic flags taken from the question, and tagged with the current user and app id.
     */
    private fun createMetric(question: Question): QuestionMetrics {
        return QuestionMetrics().apply {
            questionSerial = question.serial
            knowledgeArea = question.knowledgeArea
            setUser(currentUser)
            hasViewed = false
            isQotdAttempted = false
            setFreeAndSpecial(question.isFree)
            isClassic = question.isClassic
            experienceCount = 0
            setExamType(appId)
        }
    }

    /**
     * Determines if the metrics are available to the user. Everything is available to ULTIMATE and
     * SUBSCRIPTION users, CLASSIC users get unlocked or classic metrics, everyone else only unlocked ones.
     */
    fun isAvailable(metric: QuestionMetrics, premiumStatus: PremiumStatus): Boolean {
        // SUBSCRIPTION is treated the same as ULTIMATE.
        return when (premiumStatus) {
            PremiumStatus.ULTIMATE, PremiumStatus.SUBSCRIPTION -> true
            PremiumStatus.CLASSIC -> metric.isUnlocked || metric.isClassic
            else -> metric.isUnlocked
        }
    }

    private fun isQuestionAvailable(question: Question, premiumStatus: PremiumStatus): Boolean {
        // Same rule as isAvailable, but decided by the question's tier instead of the metric's
        // flags. For example, a CLASSIC-tier question is available to CLASSIC users but not to
        // FREE ones.
        val tier = QuestionTiers.tierOf(question)
        return when (premiumStatus) {
            PremiumStatus.ULTIMATE, PremiumStatus.SUBSCRIPTION -> true
            PremiumStatus.CLASSIC -> tier == AccessTier.FREE || tier == AccessTier.CLASSIC
            PremiumStatus.FREE -> tier == AccessTier.FREE
        }
    }
}
