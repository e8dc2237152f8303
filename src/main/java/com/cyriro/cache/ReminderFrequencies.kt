/*
 * Pairs the reminder frequency constants with display labels from a string array resource, matched
 * by index. The labels are loaded on first use and then kept for the life of the process.
 */
package com.cyriro.cache

import android.content.Context
import com.cyriro.clepbiology.R
import com.cyriro.job.ScheduledNotificationJob

object ReminderFrequencies {
    private var frequencyLabels: Array<String>? = null
    /**
     * getFrequencyLabel looks labels up by index, so pairing a value with its label relies on this
     * order matching the resource array.
     */
    private val frequencyValues = intArrayOf(ScheduledNotificationJob.FREQUENCY_NONE, ScheduledNotificationJob.FREQUENCY_DAILY,
            ScheduledNotificationJob.FREQUENCY_WEEKLY, ScheduledNotificationJob.FREQUENCY_MONTHLY)

    fun getFrequencyValues(): IntArray {
        return frequencyValues
    }

    fun getFrequencyLabel(context: Context, index: Int): String {
        // Loaded once; after that the context's resources are not read again, even if the locale
        // changes.
        if (frequencyLabels == null) {
            frequencyLabels = context.resources.getStringArray(R.array.reminder_frequency)
        }
        // An out-of-range index such as -1, or one equal to the array size, falls back to the
        // unknown string instead of throwing.
        return if (index in 0 until frequencyLabels!!.size) {
            frequencyLabels!![index]
        } else context.getString(R.string.unknown)
    }
}
