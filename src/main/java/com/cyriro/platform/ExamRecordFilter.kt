package com.cyriro.platform

import com.cyriro.cache.AnswerRecord
import com.cyriro.cache.Exam
import com.cyriro.cache.QuestionMetrics
import com.cyriro.data.Question
import com.cyriro.model.QuestionRecord

/**
 * Builds and narrows the answered questions shown in an exam's results.
 */
object ExamRecordFilter {

    /**
     * Which answers the results list keeps. FLAGGED goes by the question's current flag, not by
     * the answer.
     */
    enum class Filter {
        ALL,
        CORRECT,
        INCORRECT,
        FLAGGED
    }

    /**
     * Each answer with its question and metric; answers missing either are left out.
     */
    fun filterRecords(questions: Collection<Question>, answerRecords: List<AnswerRecord>,
                      metrics: Collection<QuestionMetrics>): List<QuestionRecord> {
        // If serials repeat, the last question or metric wins. Several answers to one question
        // each keep their own record, in answer order.
        val questionsBySerial = questions.associateBy { it.serial }
        val metricsBySerial = metrics.associateBy { it.questionSerial }
        return answerRecords.mapNotNull { record ->
            val question = questionsBySerial[record.questionSerial]
            val metric = metricsBySerial[record.questionSerial]
            if (question != null && metric != null) QuestionRecord(question, record, metric) else null
        }
    }

    /**
     * Keeps the records whose answer belongs to [exam], compared with ==.
     */
    fun filterRecords(records: List<QuestionRecord>, exam: Exam): List<QuestionRecord> {
        return records.filter { it.answerRecord.exam == exam }
    }

    /**
     * The records that [filter] keeps, of the knowledge area [knowledgeArea] when there is one.
     */
    fun filterRecords(records: List<QuestionRecord>, filter: Filter, knowledgeArea: String?): List<QuestionRecord> {
        // The knowledge area must match exactly, case included. A null area keeps every area.
        return records
                .filter { knowledgeArea == null || it.question.knowledgeArea == knowledgeArea }
                .filter {
                    when (filter) {
                        Filter.ALL -> true
                        Filter.CORRECT -> it.answerRecord.isCorrectAnswer
                        Filter.INCORRECT -> !it.answerRecord.isCorrectAnswer
                        Filter.FLAGGED -> FlaggedQuestions.isFlagged(it.question.serial)
                    }
                }
    }
}
