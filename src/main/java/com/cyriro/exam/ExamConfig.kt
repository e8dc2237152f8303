/*
 * Holds the settings used to build an exam and lets them pass between Android components as a
 * Parcelable; the factory methods cover the default setup, an exam limited to given question
 * serials, and one built from the user's stored exam-builder choices.
 */
package com.cyriro.exam

import android.os.Parcel
import android.os.Parcelable
import com.cyriro.cache.UserAppMetadata

data class ExamConfig(var examMode: Int = 1,
                      var questionCount: Int = 10,
                      var includedKnowledgeAreas: List<String>? = null,
                      var questionSerials: List<String>? = null,
                      var flaggedQuestionsOnly: Boolean = false,
                      var trackQuestionsAnswered: Boolean = true) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ExamConfig> = object : Parcelable.Creator<ExamConfig> {
            override fun createFromParcel(source: Parcel): ExamConfig = ExamConfig(source)
            override fun newArray(size: Int): Array<ExamConfig?> = arrayOfNulls(size)
        }

        /**
         * Matches the constructor defaults: 10 questions, mode 1, no area filter, no serial list,
         * answers tracked.
         */
        fun createDefault(): ExamConfig = ExamConfig(
                questionCount = 10,
                examMode = 1,
                flaggedQuestionsOnly = false,
                includedKnowledgeAreas = null
        )

        /**
         * questionCount follows the list size, e.g. 5 serials give 5, and tracking is turned off.
         */
        fun createWithQuestions(examMode: Int, questionSerials: List<String>): ExamConfig = ExamConfig(
                questionCount = questionSerials.size,
                examMode = examMode,
                flaggedQuestionsOnly = false,
                includedKnowledgeAreas = null,
                questionSerials = questionSerials,
                trackQuestionsAnswered = false
        )

        fun createFromMetadata(metadata: UserAppMetadata): ExamConfig {
            return ExamConfig(
                    questionCount = metadata.examBuilderNumberOfQuestions,
                    examMode = metadata.examBuilderTestMode,
                    includedKnowledgeAreas = metadata.examBuilderKnowledgeAreas,
                    flaggedQuestionsOnly = metadata.isExamBuilderShowFlaggedQuestions
            )
        }
    }

    /**
     * Field order here must match the private constructor's read order; booleans go out as 1 or 0
     * and read back true for any non-zero int, and a null list is written so that
     * createStringArrayList returns null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(examMode)
        writeInt(questionCount)
        writeStringList(includedKnowledgeAreas)
        writeStringList(questionSerials)
        writeInt(if (flaggedQuestionsOnly) 1 else 0)
        writeInt(if (trackQuestionsAnswered) 1 else 0)
    }

    override fun describeContents(): Int = 0

    private constructor(source: Parcel) : this(
            source.readInt(),
            source.readInt(),
            source.createStringArrayList(),
            source.createStringArrayList(),
            source.readInt() != 0,
            source.readInt() != 0
    )
}
