/*
 * Room entity for one row of the questions table, keyed by serial. isFree and isClassic map to the
 * free and classic columns. The List<String> columns need a type converter such as
 * StringListConverter to be stored as text.
 */
package com.cyriro.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "questions")
data class Question(
        @PrimaryKey val serial: String,
        val type: String,
        @ColumnInfo(name = "free") val isFree: Boolean,
        @ColumnInfo(name = "classic") val isClassic: Boolean,
        val knowledgeArea: String,
        val subCategory: String?,
        val question: String,
        val answer: String,
        val answers: List<String>,
        val explanation: String?,
        val passage: String?,
        val reference: String?,
        val distractors: List<String>,
        val questionImage: String?,
        val explanationImage: String?,
        val passageImage: String?
) {
    /**
     * Labels an answer by its 1-based position: the first correct answer gives "a1" and the third
     * distractor gives "d3". Correct answers are checked first, so a string found in both lists is
     * labelled "a".
     */
    fun getAnswerLabel(answer: String): String {
        // Is the answer among the known correct answers?
        val idx = answers.indexOf(answer)
        if (idx != -1) return "a${idx + 1}"
        else {
            val distractorIndex = distractors.indexOf(answer)
            if (distractorIndex != -1) return "d${distractorIndex + 1}"
        }
        // An answer found in neither list gets an empty label.
        return ""
    }
}
