/*
 * Carries where an exam screen starts and whether it shows a timer, packed into a Parcel so it can
 * pass between Android components.
 */
package com.cyriro.exam

import android.os.Parcel
import android.os.Parcelable

data class ExamDisplayConfig(var startingIndex: Int = 0,
                             var showTimer: Boolean = true): Parcelable{

    companion object {
        fun createDefault(): ExamDisplayConfig =
                ExamDisplayConfig(
                        startingIndex = 0,
                        showTimer = true
                )

        fun create(startingQuestion: Int, showTimer: Boolean): ExamDisplayConfig =
                ExamDisplayConfig(
                        startingIndex = startingQuestion,
                        showTimer = showTimer
                )

        @JvmField
        val CREATOR: Parcelable.Creator<ExamDisplayConfig> = object : Parcelable.Creator<ExamDisplayConfig> {
            override fun createFromParcel(source: Parcel): ExamDisplayConfig = ExamDisplayConfig(source)
            override fun newArray(size: Int): Array<ExamDisplayConfig?> = arrayOfNulls(size)
        }
    }

    /**
     * Written as two ints in the same order the private constructor reads them; showTimer goes out
     * as 1 or 0 and any non-zero value reads back as true.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(startingIndex)
        writeInt(if (showTimer) 1 else 0)
    }

    override fun describeContents(): Int = 0

    private constructor(source: Parcel) : this(
            source.readInt(),
            source.readInt() != 0
    )
}
