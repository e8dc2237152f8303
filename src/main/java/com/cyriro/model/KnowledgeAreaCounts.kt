/*
 * Holds counts of flagged questions and all questions for one knowledge area.
 */
package com.cyriro.model

data class KnowledgeAreaCounts(val flaggedCount: Int, val totalCount: Int)
