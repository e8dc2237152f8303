/*
 * Groups questions with the metadata that describes them.
 */
package com.cyriro.model

import com.cyriro.cache.QuestionsMetadata
import com.cyriro.data.Question

class QuestionSet(
        val metadata: QuestionsMetadata,
        val questions: Collection<Question>)
