/*
 * Checks AppVersion.parse on three-part version text: the numbers it reads, a versionCode that
 * orders the parts as numbers, and a fallback to the 1.0.0 code for empty, non-numeric or two-part
 * text.
 */
package com.cyriro.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppVersionTest {
    @Test
    fun parsesMajorMinorPatch() {
        val version = AppVersion.parse("2.10.3")
        assertEquals(listOf(2, 10, 3), listOf(version.major, version.minor, version.patch))
    }

    @Test
    fun ordersNumericallyNotAlphabetically() {
        // 2.10.0 must rank above 2.9.9, which comparing the texts would reverse.
        assertTrue(AppVersion.parse("2.10.0").versionCode > AppVersion.parse("2.9.9").versionCode)
        assertTrue(AppVersion.parse("3.0.0").versionCode > AppVersion.parse("2.99.99").versionCode)
        assertTrue(AppVersion.parse("1.0.1").versionCode > AppVersion.parse("1.0.0").versionCode)
    }

    @Test
    fun unparseableVersionFallsBackToOneZeroZero() {
        for (text in listOf("", "2.x.1", "2.1")) {
            val version = AppVersion.parse(text)
            assertEquals(AppVersion.parse("1.0.0").versionCode, version.versionCode)
            assertEquals(1, version.major)
        }
    }
}
