/*
 * Maps a question to its access tier, checking the free flag before the classic flag, else
 * ultimate.
 */
package com.cyriro.extensions

import com.cyriro.data.Question
import com.cyriro.model.AccessTier

object QuestionTiers {

    fun tierOf(question: Question): AccessTier {
        return when {
            question.isFree -> AccessTier.FREE
            question.isClassic -> AccessTier.CLASSIC
            else -> AccessTier.ULTIMATE
        }
    }
}
