package com.cyriro.stats

import com.cyriro.cache.AnswerRecord
import com.cyriro.cache.Exam
import com.cyriro.data.Question
import com.cyriro.model.KnowledgeArea
import com.cyriro.model.QuestionRecord

object ProgressCalculator {

    /**
     * Compute the progress for the provided QuestionRecords within the given exam
     */
    fun computeForExam(exam: Exam, questionRecords: List<QuestionRecord>): List<KnowledgeArea> {
        val questions = arrayListOf<Question>()
        val answerRecords = arrayListOf<AnswerRecord>()

        // Records with no exam or no examDate are skipped. The rest are kept only when the
        // examDate is equal to this exam's examDate.
        for (qr in questionRecords) {
            if (qr.answerRecord.exam != null && qr.answerRecord.exam!!.examDate != null
                    && qr.answerRecord.exam!!.examDate == exam.examDate) {
                questions.add(qr.question)
                answerRecords.add(qr.answerRecord)
            }
        }

        return computeProgress(questions, answerRecords)
    }

    /**
     * Create the list of knowledge areas with correct and incorrect values. Note that the KnowledgeArea objects returned
     * will only contain info for the questions provided! So if only a certain set of questions is passed, only data for
     * those questions will be reflected in the KnowledgeArea info.
     *
     * @param questions A collection of questions to compute
     * @param answerRecords A collection of AnswerRecords to compute. There is no guarantee they are matched up to their questions.
     *
     * @return A list of KnowledgeArea objects with incorrect and correct fields set
     */
    fun computeProgress(questions: Collection<Question>, answerRecords: Collection<AnswerRecord>): List<KnowledgeArea> {
        val questionMap = QuestionAnswerMatcher.matchAnswers(questions, answerRecords)
        val knowledgeAreas = hashMapOf<String, KnowledgeArea>()

        for (question in questions) {
            // Only areas that have at least one question appear in the result.
            val ka = knowledgeAreas[question.knowledgeArea] ?: KnowledgeArea(question.knowledgeArea).also {
                knowledgeAreas[it.name] = it
            }

            // A question with no matched record counts as incorrect. For example, 3 questions in
            // one area, 2 matched correct and 1 unmatched, give correct 2 and incorrect 1.
            if (questionMap[question]?.isCorrectAnswer == true)
                ka.correct += 1
            else ka.incorrect += 1
        }

        // Order follows the HashMap, so it is not stable across calls.
        return knowledgeAreas.values.toList()
    }
}
