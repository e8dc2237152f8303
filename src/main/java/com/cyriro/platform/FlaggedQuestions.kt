/*
 * Keeps question flags in one of two stores: the session's exam metadata list when metadata
 * exists, otherwise the isFlagged field of cached question metrics. Every method checks for
 * metadata first, so reads and writes hit the same store as long as metadata presence does not
 * change between calls.
 */
package com.cyriro.platform

import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager

object FlaggedQuestions {
    fun isFlagged(questionSerial: String): Boolean {
        val examMetadata = SessionManager.getUserExamMetadata()
        val metrics = QuestionMetricCache.metricsMap

        // If metadata exists but its list is null, the metric cache decides; a serial with no
        // cached metric counts as unflagged.
        return examMetadata?.flaggedQuestions?.contains(questionSerial)
                ?: (metrics[questionSerial]?.isFlagged ?: false)
    }

    fun toggleFlag(questionSerial: String) {
        val examMetadata = SessionManager.getUserExamMetadata()

        if (examMetadata != null) {
            val flaggedQuestions = examMetadata.flaggedQuestions
            if (!flaggedQuestions.contains(questionSerial)) {
                // Assigns a new list built with + or - instead of mutating the old one, then saves
                // the metadata.
                examMetadata.flaggedQuestions = flaggedQuestions + questionSerial
                SessionManager.saveUserExamMetadata(examMetadata)
            } else {
                examMetadata.flaggedQuestions = flaggedQuestions - questionSerial
                SessionManager.saveUserExamMetadata(examMetadata)
            }
        } else {
            // A serial with no cached metric cannot be flagged in this mode, so the toggle does
            // nothing.
            val metric = QuestionMetricCache.metricsMap[questionSerial]
            if (metric != null) {
                metric.isFlagged = !metric.isFlagged
                QuestionMetricCache.saveMetric(metric)
            }
        }
    }

    fun countFlagged(): Int {
        val examMetadata = SessionManager.getUserExamMetadata()

        if (examMetadata != null) {
            // A null list falls through to counting flagged metrics.
            examMetadata.flaggedQuestions?.let { return it.size }
        }

        val metrics = QuestionMetricCache.metricsMap
        return metrics.filter { it.value.isFlagged }.count()
    }
}
