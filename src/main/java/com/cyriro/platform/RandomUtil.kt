package com.cyriro.platform

import java.util.Random

object RandomUtil {
    private val random = Random()

    /**
     * A random number from [min] to [max], both included.
     */
    fun randomInRange(min: Int, max: Int): Int {
        // max must not be below min, or nextInt throws. For 3 and 5 the result is 3, 4 or 5.
        return min + random.nextInt(max - min + 1)
    }
}
