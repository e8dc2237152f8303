/*
 * Pairs a question with its metrics in read-only properties.
 */
package com.cyriro.model

import com.cyriro.cache.QuestionMetrics
import com.cyriro.data.Question

class QuestionMetric(
        val question: Question,
        val metric: QuestionMetrics
)
