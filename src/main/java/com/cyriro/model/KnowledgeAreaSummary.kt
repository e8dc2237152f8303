/*
 * Summarises one knowledge area, collecting its question records and the distinct exams they came
 * from.
 */
package com.cyriro.model

import com.cyriro.cache.Exam

class KnowledgeAreaSummary(val knowledgeArea: String, val total: Int, val answered: Int, val correct: Int) {

    val questionRecords = mutableListOf<QuestionRecord>()
    val exams = mutableSetOf<Exam>()

    fun addQuestionRecord(questionRecord: QuestionRecord) {
        questionRecords.add(questionRecord)
        // The record's exam must be non-null, or !! throws.
        exams += questionRecord.answerRecord.exam!!
    }
}
