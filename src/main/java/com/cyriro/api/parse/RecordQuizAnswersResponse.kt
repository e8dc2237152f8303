/*
 * Parses the recordQuizAnswers cloud result into lists of answer records and question metrics,
 * plus the graded exam and its history. fromJson decodes each part of result with Parse's decoder.
 * The casts to subclasses depend on those classes being registered in App before decoding.
 */
package com.cyriro.api.parse

import com.cyriro.cache.AnswerRecord
import com.cyriro.cache.Exam
import com.cyriro.cache.ExamHistory
import com.cyriro.cache.QuestionMetrics
import com.parse.ParseExtended
import org.json.JSONObject

/**
 * The graded exam and what the recordQuizAnswers cloud function saved with it.
 */
class RecordQuizAnswersResponse(
        val answers: List<AnswerRecord>,
        val questionMetrics: List<QuestionMetrics>,
        val exam: Exam,
        val examHistory: ExamHistory) {

    companion object {
        /**
         * The list casts are unchecked: only List is checked at runtime, so an element of another
         * class fails only when it is read.
         */
        @Suppress("UNCHECKED_CAST")
        fun fromJson(json: JSONObject): RecordQuizAnswersResponse {
            val result = json.getJSONObject("result")
            return RecordQuizAnswersResponse(
                    ParseExtended.decode(result.getJSONArray("answers")) as List<AnswerRecord>,
                    ParseExtended.decode(result.getJSONArray("questionMetrics")) as List<QuestionMetrics>,
                    ParseExtended.decode(result.getJSONObject("exam")) as Exam,
                    ParseExtended.decode(result.getJSONObject("examHistory")) as ExamHistory)
        }
    }
}
