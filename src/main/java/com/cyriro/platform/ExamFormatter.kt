/*
 * Turns exam data into display values: the date, the percent score, the remaining time and
 * per-knowledge-area correct/incorrect tallies. Ratio and percent maths are delegated to
 * ScoreFormatter.
 */
package com.cyriro.platform

import com.cyriro.data.InProgressExam
import com.cyriro.model.QuestionRecord
import com.cyriro.cache.Exam
import java.text.DateFormat
import java.util.concurrent.TimeUnit
import kotlin.math.floor

object ExamFormatter {
    fun formatExamDate(exam: Exam) = exam.examDate?.let {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it)
    } ?: "N/A"

    fun formatPercent(exam: Exam) = ScoreFormatter.formatPercent(getExamScore(exam))

    /**
     * With no questions answered, computeRatio returns 0, so the percent shows "0%" rather than
     * "--".
     */
    fun getExamScore(exam: Exam): Float {
        val examQuestionsTaken = exam.examQuestionsCorrect + exam.examQuestionsWrong
        return ScoreFormatter.computeRatio(examQuestionsTaken, exam.examQuestionsCorrect)
    }

    /**
     * Adds the given seconds to the exam's stored durationSeconds before formatting.
     */
    fun formatTimeLeft(exam: InProgressExam, durationSeconds: Long) =
            formatDuration(exam.durationSeconds + durationSeconds)

    fun formatDuration(durationSeconds: Long?) =
            if (durationSeconds != null) {
                val minutes = TimeUnit.SECONDS.toMinutes(durationSeconds)
                // For 125 seconds: 2 minutes, 125 - 120 = 5 seconds, giving "2:05"; minutes are
                // never rolled into hours, so 3700 seconds gives "61:40".
                val seconds = durationSeconds - floor(60.0 * minutes).toLong()

                String.format("%d:%02d", minutes, seconds)
            } else {
                "N/A"
            }

    /**
     * Keeps only records matching both the category and this exam; incorrect is whatever is not
     * correct, and an empty match gives 0 and 0.
     */
    fun tallyRecords(exam: Exam, records: List<QuestionRecord>, category: String): Tally {
        val categoryRecords = records.filter {
            it.metric.knowledgeArea == category && it.answerRecord.exam == exam
        }

        val correct = categoryRecords.count { it.answerRecord.isCorrectAnswer }
        val total = categoryRecords.count()

        return Tally(correct, total - correct)
    }

    class Tally(val correct: Int, val incorrect: Int)
}
