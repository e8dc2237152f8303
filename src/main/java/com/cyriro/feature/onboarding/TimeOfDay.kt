/*
 * Names one part of the day and turns it into a random clock time in that part, converted to
 * millis by DateUtils.
 */
package com.cyriro.feature.onboarding

import com.cyriro.platform.DateUtils
import com.cyriro.platform.RandomUtil

class TimeOfDay(val displayName: String, val key: String) {

    // Random hour and minute within this part of the day
    fun pickRandomMillis(): Long {
        val minute = RandomUtil.randomInRange(0, 59)
        val hour: Int
        // The morning key draws its hour from 9 to 10, afternoon from 11 to 16, and any other key,
        // evening included, from 17 to 20; for example, hour 17 and minute 5 give 17:05.
        when (key) {
            "morning" -> hour = RandomUtil.randomInRange(9, 10)
            "afternoon" -> hour = RandomUtil.randomInRange(11, 16)
            else -> hour = RandomUtil.randomInRange(17, 20)
        }
        return DateUtils.toTimeOfDayMillis(hour, minute)
    }

    companion object {

        val MORNING = TimeOfDay("Morning", "morning")
        val AFTERNOON = TimeOfDay("Afternoon", "afternoon")
        val EVENING = TimeOfDay("Evening", "evening")

        val ALL = listOf(MORNING, AFTERNOON, EVENING)
    }
}
