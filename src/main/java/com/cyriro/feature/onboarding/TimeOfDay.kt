package com.cyriro.feature.onboarding

import com.cyriro.platform.DateUtils
import com.cyriro.platform.RandomUtil

class TimeOfDay(val displayName: String, val key: String) {

    // Random hour and minute within this part of the day
    fun pickRandomMillis(): Long {
        val remainder = RandomUtil.randomInRange(0, 59)
        val i: Int
        when (key) {
            "morning" -> i = RandomUtil.randomInRange(9, 10)
            "afternoon" -> i = RandomUtil.randomInRange(11, 16)
            else -> i = RandomUtil.randomInRange(17, 20)
        }
        return DateUtils.toTimeOfDayMillis(i, remainder)
    }

    companion object {

        val MORNING = TimeOfDay("Morning", "morning")
        val AFTERNOON = TimeOfDay("Afternoon", "afternoon")
        val EVENING = TimeOfDay("Evening", "evening")

        val ALL = listOf(MORNING, AFTERNOON, EVENING)
    }
}
