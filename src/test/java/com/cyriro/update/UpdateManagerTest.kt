/*
 * Checks how UpdateManager picks versions from a list: the newest upgrade, the newest release
 * within one major, and one merged entry per major.
 */
package com.cyriro.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateManagerTest {

    private fun v(version: String, name: String? = null, message: String? = null, description: String? = null) =
            Version(name, version, message, description)

    @Test
    fun latestUpgradeIsTheNewestMinorOrMajorAboveTheCurrent() {
        // The list is unsorted and holds a lower version and a patch; only a newer minor or major
        // counts.
        val versions = listOf(v("0.9.0"), v("1.0.3"), v("2.1.0"), v("1.2.0"), v("2.0.0"))
        assertEquals("2.1.0", UpdateManager.findLatestUpgrade("1.0.0", versions)!!.version)
        assertNull(UpdateManager.findLatestUpgrade("2.1.0", versions))
        // A patch is not an upgrade
        assertNull(UpdateManager.findLatestUpgrade("1.0.0", listOf(v("1.0.3"))))
    }

    @Test
    fun latestCompatibleStaysInTheMajorAndBorrowsMissingTexts() {
        val major = v("2.0.0", name = "Version 2")
        val versions = listOf(major, v("2.0.5", message = "Patch", description = "Old"),
                v("2.1.0", message = "Minor", description = "New"), v("2.1.3"), v("3.0.0", message = "Next"))

        // 2.1.3 wins inside major 2 over 3.0.0; it has no texts of its own, so the name comes from
        // 2.0.0 and the message and description from 2.1.0, not the older 2.0.5.
        val latest = UpdateManager.pickLatestCompatible(major, versions)
        assertEquals(listOf("2.1.3", "Version 2", "Minor", "New"),
                listOf(latest.version, latest.name, latest.message, latest.description))
    }

    @Test
    fun mergeKeepsOneVersionPerMajorWithTheTextsOfItsSiblings() {
        val merged = UpdateManager.mergeByMajor(listOf(v("1.0.0", name = "Version 1"), v("2.1.0", message = "Two"),
                v("2.0.0", description = "Second"), v("1.2.0", message = "One")))
                .associateBy { AppVersion.parse(it.version!!).major }

        assertEquals(setOf(1, 2), merged.keys)
        assertEquals(listOf("Version 1", "One"), merged.getValue(1).let { listOf(it.name, it.message) })
        val second = merged.getValue(2)
        // No version of major 2 has a name, so the merged entry's name must equal its own version
        // text.
        assertEquals(listOf(second.version, "Two", "Second"), listOf(second.name, second.message, second.description))
    }
}
