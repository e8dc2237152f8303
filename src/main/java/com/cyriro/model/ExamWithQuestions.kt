/*
 * Holds an in-progress exam together with its list of questions.
 */
package com.cyriro.model

import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion

data class ExamWithQuestions(
        val exam: InProgressExam,
        val questions: List<InProgressExamQuestion>)
