/*
 * Holds question records for a report; metrics is not kept as a property.
 */
package com.cyriro.model

import com.cyriro.cache.QuestionMetrics

class PerformanceReport(
        metrics: List<QuestionMetrics>,
        val questionRecords: List<QuestionRecord>)
