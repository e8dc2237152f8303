package com.cyriro.debug

import com.cyriro.cache.ExamRepository
import com.cyriro.cache.QotdRepository
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.QuestionMetrics
import com.cyriro.cache.QuestionsMetadata
import com.cyriro.exam.ExamConfig
import com.cyriro.platform.PremiumManager
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import java.util.Calendar
import java.util.Random

fun DebugActivity.saveDateQuestion(): Completable {
    val now = Calendar.getInstance()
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
        val submitTest = random.nextBoolean()
        // Randomly submit either the answer or the first distractor
        val text = if (submitTest) question.answer else question.distractors[0]
        val error = QotdRepository.submitAnswer(question, text, submitTest, now.time).blockingGet()
        if (error != null) {
            throw error
        }
        Completable.complete()
    }
}

fun DebugActivity.getMetadataFromRemote() = Single.defer {
    val questionNames = QuestionsMetadata.getQuery().find()
    Single.just(questionNames)
}

fun DebugActivity.logMetadata() = Consumer<List<QuestionsMetadata>> { questionNames ->
    p.a.a.a("Number of question metadatas in remote: ${questionNames.size}")
}

fun DebugActivity.getExamWithImageQuestions() = Single.defer {
    val map = QuestionCache.getQuestionsSingle().blockingGet()
    val imageQuestions = map.values.filter { it.questionImage != null }

    if (imageQuestions.isEmpty())
        throw Exception("No questions with images found")

    val examConfig = ExamConfig.createWithQuestions(1, imageQuestions.map { it.serial })
    examConfig.questionCount = 100
    Single.just(ExamRepository.createExam(examConfig, PremiumManager.isPremium()).blockingGet())
}
