/*
 * Links an in-progress exam question to its full question data.
 */
package com.cyriro.model

import com.cyriro.data.InProgressExamQuestion
import com.cyriro.data.Question

class ExamQuestionPair(
        val examQuestion: InProgressExamQuestion,
        val question: Question)
