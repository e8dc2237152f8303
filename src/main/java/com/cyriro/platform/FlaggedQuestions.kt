package com.cyriro.platform

import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager

object FlaggedQuestions {
    fun isFlagged(questionSerial: String): Boolean {
        val account = SessionManager.getUserExamMetadata()
        val metrics = QuestionMetricCache.metricsMap

        return account?.flaggedQuestions?.contains(questionSerial)
                ?: (metrics[questionSerial]?.isFlagged ?: false)
    }

    fun toggleFlag(questionSerial: String) {
        val account = SessionManager.getUserExamMetadata()

        if (account != null) {
            val flaggedQuestions = account.flaggedQuestions
            if (!flaggedQuestions.contains(questionSerial)) {
                account.flaggedQuestions = flaggedQuestions + questionSerial
                SessionManager.saveUserExamMetadata(account)
            } else {
                account.flaggedQuestions = flaggedQuestions - questionSerial
                SessionManager.saveUserExamMetadata(account)
            }
        } else {
            val metric = QuestionMetricCache.metricsMap[questionSerial]
            if (metric != null) {
                metric.isFlagged = !metric.isFlagged
                QuestionMetricCache.saveMetric(metric)
            }
        }
    }

    fun countFlagged(): Int {
        val account = SessionManager.getUserExamMetadata()

        if (account != null) {
            account.flaggedQuestions?.let { return it.size }
        }

        val metrics = QuestionMetricCache.metricsMap
        return metrics.filter { it.value.isFlagged }.count()
    }
}
