/*
 * Keeps the current user's answer records for the current app in an in-memory list backed by the
 * local pin named AnswerRecord. It also records new quiz and question-of-the-day answers through
 * cloud calls. loadLocalRecords fills the list from the pin on first use, and syncRecords replaces
 * both list and pin with the cloud copy. The two record methods post answers, update the user's
 * app metadata, and append the results locally. Every access to the list goes through lock, and
 * several methods block the calling thread on network or store calls.
 */
package com.cyriro.cache

import com.parse.ParseException
import com.cyriro.App
import com.cyriro.api.parse.ParseCloudAnswer
import com.cyriro.api.parse.ParseCloudExam
import com.cyriro.api.parse.ParseCloudQotdExam
import com.cyriro.api.parse.RecordQotdAnswerRequest
import com.cyriro.api.parse.RecordQotdAnswerResponse
import com.cyriro.api.parse.RecordQuizAnswersRequest
import com.cyriro.api.parse.RecordQuizAnswersResponse
import com.cyriro.json.toJson
import com.cyriro.platform.storage.LocalStore
import com.lanvivex.synthesize.findAll
import com.lanvivex.synthesize.findSingle
import io.reactivex.Single
import org.json.JSONException
import timber.log.Timber
import java.io.IOException

object AnswerRecordRepository : BaseRepository() {
    /**
     * Empty means not yet loaded. The record methods only append when the list is non-empty, so an
     * unloaded cache is later filled whole from the pin instead of holding just the new answers.
     */
    private val cachedAnswerRecords:MutableList<AnswerRecord> by lazy { mutableListOf<AnswerRecord>() }
    private val lock = Any()

    override fun reset() {
        super.reset()
        synchronized(lock) {
            cachedAnswerRecords.clear()
        }
    }

    fun fetchCloudRecords(): Single<List<AnswerRecord>> = AnswerRecord.createQuery(currentUser,appId).findSingle()

    fun loadLocalRecords():Single<List<AnswerRecord>> {
        // Deferred so the emptiness check runs at subscription time, not when the Single is built.
        return Single.defer {
            synchronized(lock){
                when{
                    // Fill the in-memory cache from the local pin on first use
                    cachedAnswerRecords.isEmpty() -> {
                        // When the pin holds no records the cache stays empty, so each call
                        // queries the pin again.
                        val query = AnswerRecord.createQuery(currentUser,appId).apply {
                            fromPin("AnswerRecord")
                        }
                        // The query runs while lock is held, so concurrent callers wait instead of
                        // reading the pin twice.
                        val records:List<AnswerRecord> = query.findAll().toList()

                        cachedAnswerRecords.clear()
                        cachedAnswerRecords.addAll(records)
                        Single.just(records)
                    }
                    else -> Single.just(cachedAnswerRecords.toList())
                }
            }
        }
    }

    fun syncRecords():Single<Boolean>{
        return Single.defer {
            synchronized(lock){
                Timber.d("start sync answer records")
                try{
                    val timeNow = System.currentTimeMillis()

                    // Blocks on the cloud fetch while holding lock, so loads and appends wait for
                    // the sync to finish.
                    val cloudRecords = fetchCloudRecords().blockingGet()

                    cachedAnswerRecords.clear()
                    cachedAnswerRecords.addAll(cloudRecords)
                    // Replaces the pin with the same records, so a load after reset matches what
                    // the cache held.
                    LocalStore.replaceAll("AnswerRecord", cloudRecords)

                    Timber.tag("PerfMatters")
                    Timber.d("Sync answer records - ${(System.currentTimeMillis() - timeNow)}ms")
                    Single.just(true)
                }catch (e:Exception){
                    Timber.e(e)
                    Single.just(false)
                }
            }
        }
    }

    fun getRecordsForExam(exam: Exam):Single<List<AnswerRecord>> {
        return Single.defer {
            // Filters the cached list in memory rather than issuing a query per exam.
            val records = loadLocalRecords().blockingGet()
            val recordsForExam = ArrayList<AnswerRecord>()
            // Matches on examDate, not object id. If exam.examDate is null, records with no exam
            // or an undated exam also match.
            records.filterTo(recordsForExam) { it.exam?.examDate == exam.examDate }
            Single.just(recordsForExam)
        }
    }

    @Throws(ParseException::class, IOException::class, JSONException::class)
    fun recordQotdAnswer(cloudQotdExam: ParseCloudQotdExam, cloudAnswer: ParseCloudAnswer){
        val session = SessionManager.restoreCurrentUser()?.sessionToken
        val userAppMetadata = SessionManager.getUserAppMetadata()
        // Both a session token and app metadata are required, or it throws before any network
        // call.
        if(session != null && userAppMetadata != null){
            val payload = RecordQotdAnswerRequest(cloudQotdExam, cloudAnswer)
            val body = App.instance.parseCloud.postRecordQotdAnswer(session, payload).blockingGet()
            // A failed post or parse throws here, before any metadata, cache or pin is changed.
            val response = RecordQotdAnswerResponse.fromJson(body.toJson())

            userAppMetadata.qotdAnswerDate = response.questionMetrics.qotdDate
            userAppMetadata.incrementAttemptedQotDAnswers()
            if (response.answer.isCorrectAnswer) userAppMetadata.incrementCorrectQotDAnswers()
            SessionManager.saveUserAppMetadata(userAppMetadata)
            synchronized(lock) {
                // Append only when the cache is loaded, keeping it consistent with the pin.
                if (cachedAnswerRecords.isNotEmpty()) cachedAnswerRecords.add(response.answer)
            }

            response.answer.pin("AnswerRecord")
            QuestionMetricCache.saveMetric(response.questionMetrics)

        }else {
            // With a token present the metadata is the missing part; otherwise the token is
            // reported.
            throw session?.let {
                RuntimeException("UserAppMetadata doesn't exist")
            } ?:  RuntimeException("Session token is null")
        }
    }

    fun recordQuizAnswers(cloudExam:ParseCloudExam, cloudAnswers:List<ParseCloudAnswer>): Exam? {
        val session = SessionManager.restoreCurrentUser()?.sessionToken
        val userAppMetadata = SessionManager.getUserAppMetadata()

        if(session != null && userAppMetadata != null) {
            val payload = RecordQuizAnswersRequest(cloudExam, cloudAnswers)
            val body = App.instance.parseCloud.postRecordQuizAnswers(session, payload).blockingGet()
            val response = RecordQuizAnswersResponse.fromJson(body.toJson())

            val answeredSerials = response.questionMetrics.map(QuestionMetrics::questionSerial)
            // Counts questions whose cached metric was not yet viewed, read before saveMetrics
            // stores the response's metrics. For example, 10 cached metrics with 3 already viewed
            // adds 7 to questions seen.
            val unviewedMetrics = QuestionMetricCache.getMetricsForIds(answeredSerials).blockingGet()
                    .filter { it.hasViewed.not() }

            userAppMetadata.incrementQuestionsSeen(unviewedMetrics.size)

            SessionManager.saveUserAppMetadata(userAppMetadata)
            synchronized(lock) {
                if (cachedAnswerRecords.isNotEmpty()) cachedAnswerRecords.addAll(response.answers)
            }

            // Saved under the same AnswerRecord name that loadLocalRecords queries.
            LocalStore.saveAll("AnswerRecord", response.answers)
            ExamRepository.saveExam(response.exam)
            ExamRepository.saveExamHistory(response.examHistory)
            QuestionMetricCache.saveMetrics(response.questionMetrics)

            return response.exam

        }else {
            throw session?.let {
                RuntimeException("UserAppMetadata doesn't exist")
            } ?:  RuntimeException("Session token is null")
        }

    }


}
