/*
 * Turns an exported item into a Question. Flags equal to 1 become true, missing text becomes
 * empty, the single answer forms the correct-answer list, and null or blank distractors are
 * dropped.
 */
package com.cyriro.extensions

import com.cyriro.data.Question
import com.cyriro.shared.Export

/**
 * The question an exported item describes: its one correct answer and its non-blank distractors.
 */
fun Export.Item.toQuestion(): Question {
    // A null serial makes this throw.
    return Question(
            serial!!,
            type.orEmpty(),
            isSpecial == 1,
            classic == 1,
            knowledgeArea.orEmpty(),
            subCategory,
            question.orEmpty(),
            answer.orEmpty(),
            listOfNotNull(answer),
            explanation,
            passage,
            reference,
            listOf(distractor1, distractor2, distractor3, distractor4, distractor5, distractor6)
                    .filterNotNull()
                    .filter { it.isNotBlank() },
            questionImage,
            explanationImage,
            passageImage)
}
