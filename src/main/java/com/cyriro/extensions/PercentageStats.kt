/*
 * Averages ExamFormatter scores, scales by 100 and rounds; an empty list returns 0 before reduce
 * can throw.
 */
package com.cyriro.extensions

import com.cyriro.cache.Exam
import com.cyriro.platform.ExamFormatter
import kotlin.math.roundToInt

fun List<Exam>.averagePercentageCorrect(): Int {
    return if (this.isNotEmpty()) (this
        .map { exam -> ExamFormatter.getExamScore(exam) }
        .reduce { sum, score -> sum + score } / this.size * 100).roundToInt() else 0
}
