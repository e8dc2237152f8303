/*
 * Serves the question of the day. fetchQotd asks the cloud function for today's question serial,
 * loads that question and its metric from the local caches, then marks the metric as attempted and
 * saves it. submitAnswer packs an answered question into cloud exam, question and answer objects
 * and hands them to AnswerRecordRepository. fetchRecords joins the stored question-of-the-day
 * answers with cached questions and metrics into a sorted PerformanceReport. Each method blocks
 * inside a deferred Rx source, so the caches and the network are read only on subscription, on the
 * subscriber's thread.
 */
package com.cyriro.cache

import com.cyriro.App
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.api.parse.FetchQotdRequest
import com.cyriro.api.parse.FetchQotdResponse
import com.cyriro.api.parse.ParseCloudAnswer
import com.cyriro.api.parse.ParseCloudQotdExam
import com.cyriro.api.parse.ParseCloudQuestion
import com.cyriro.data.Question
import com.cyriro.json.toJson
import com.cyriro.model.PerformanceReport
import com.cyriro.model.QuestionMetric
import com.cyriro.model.QuestionRecord
import com.cyriro.platform.FlaggedQuestions
import com.cyriro.sort.RecordComparator
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date

object QotdRepository : BaseRepository() {
    fun fetchQotd(): Single<QuestionMetric> = Single.defer {
        val sessionToken = SessionManager.restoreCurrentUser()?.sessionToken
        val currentUserAppMetadata = SessionManager.getUserAppMetadata()
        val currentExamId = App.instance.brandConfigHelper.examGuid
        val currentContentVersion = currentUserAppMetadata?.currentContentVersion

        // All four values are needed to build the request. The first missing one, checked in this
        // order, sets the error message, and because the throw happens inside defer the Single
        // emits it as an error instead of throwing to the caller.
        if (sessionToken == null || currentUserAppMetadata == null || currentExamId == null || currentContentVersion == null) {
            if (sessionToken == null) throw RuntimeException("Session token is null")
            if (currentUserAppMetadata == null) throw RuntimeException("UserAppMetadata doesn't exist")
            if (currentExamId == null) throw RuntimeException("examGuid is null")
            throw RuntimeException("contentVersion is null")
        } else {
            val request = FetchQotdRequest(currentExamId, currentContentVersion, Date())
            val response = App.instance.parseCloud.fetchQotd(sessionToken, request).blockingGet().toJson()
            // Only the first entry of the response's result is used; an empty result list makes
            // first() throw NoSuchElementException, which fails the Single.
            val result = FetchQotdResponse.parse(response).result.first()

            val question = QuestionCache.getQuestionBySerial(result.questionSerial).blockingGet()

            val metrics = QuestionMetricCache.loadAllMetrics().blockingGet()
            // getValue throws if no metric is cached for this serial, so a served question without
            // a local metric ends in an error rather than a new metric.
            val metric = metrics.getValue(result.questionSerial)

            // qotdDate and lastSeen both get the current time, and fetchRecords later counts
            // attempts by isQotdAttempted.
            metric.isQotdAttempted = true
            metric.qotdDate = Date()
            metric.lastSeen = Date()

            QuestionMetricCache.saveMetric(metric)

            Single.just(QuestionMetric(question, metric))
        }
    }

    fun submitAnswer(question: Question, answer: String, correct: Boolean, dateAnswered: Date): Completable {
        return Completable.defer {
            val examGuid = App.instance.brandConfigHelper.examGuid
            val classicQuestion = question.isClassic
            val isFlagged = FlaggedQuestions.isFlagged(question.serial)
            val answerChoice = question.getAnswerLabel(answer)

            // An unmatched answer is only reported to analytics; it is still recorded below, with
            // its empty label.
            if (answerChoice.isEmpty()) {
                AnalyticsTracker.trackUnknownAnswerChoice(question.serial, answer)
            }

            val exam = ParseCloudQotdExam(examGuid, dateAnswered, appId)
            val cloudQuestion = ParseCloudQuestion(classicQuestion,
                    isFlagged, question.isFree, question.knowledgeArea, question.serial)
            val cloudAnswer = ParseCloudAnswer(dateAnswered, correct,
                    true, answer, answerChoice, cloudQuestion)

            AnswerRecordRepository.recordQotdAnswer(exam, cloudAnswer)
            Completable.complete()
        }
    }

    fun fetchRecords(sortOrderId: Int): Single<PerformanceReport> {
        return Single.defer {
            val answerRecords = AnswerRecordRepository.loadLocalRecords().blockingGet().filter { it.isQotDAnswer }
            val questionRecords = mutableListOf<QuestionRecord>()

            val questions = QuestionCache.getQuestionsSingle().blockingGet()
            val questionMetrics = QuestionMetricCache.loadAllMetrics().blockingGet()

            // Answers whose serial has no cached question or no metric are skipped, so the report
            // can hold fewer records than answerRecords.
            answerRecords.forEach { answerRecord ->
                val matchingQuestion = questions[answerRecord.questionSerial]
                val matchingQuestionMetrics = questionMetrics[answerRecord.questionSerial]

                if (matchingQuestion != null && matchingQuestionMetrics != null) {
                    val questionRecord = QuestionRecord(matchingQuestion, answerRecord, matchingQuestionMetrics)

                    questionRecords.add(questionRecord)
                }
            }

            val qotdAttempts = mutableListOf<QuestionMetrics>()

            // Attempts come from every metric flagged by fetchQotd, whether or not a matching
            // answer record exists.
            questionMetrics.values.forEach { metrics ->
                if (metrics.isQotdAttempted) {
                    qotdAttempts.add(metrics)
                }
            }

            questionRecords.sortWith(RecordComparator(sortOrderId))

            Single.just(PerformanceReport(qotdAttempts, questionRecords))
        }
    }
}
