package com.cyriro.cache

import android.content.Context
import com.cyriro.clepbiology.R

object ReminderFrequencies {
    private var frequencyLabels: Array<String>? = null
    private val frequencyValues = intArrayOf(0, 1, 2, 3)

    fun getFrequencyValues(): IntArray {
        return frequencyValues
    }

    fun getFrequencyLabel(context: Context, index: Int): String {
        if (frequencyLabels == null) {
            frequencyLabels = context.resources.getStringArray(R.array.reminder_frequency)
        }
        return if (index in 0 until frequencyLabels!!.size) {
            frequencyLabels!![index]
        } else context.getString(R.string.unknown)
    }
}
