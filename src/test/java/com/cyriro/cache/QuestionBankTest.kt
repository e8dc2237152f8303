/*
 * Checks the first import of the bundled question bank into Room, and that the import refuses to
 * run without a signed-in user. Both tests start from BankFixture.newUser, which gives empty local
 * data and a new account. The first test reads the result three ways: the metadata returned, the
 * Room rows and the per-user metrics.
 */
package com.cyriro.cache

import com.cyriro.App
import com.cyriro.cache.BankFixture.onIo
import com.cyriro.data.DatabaseHolder
import com.cyriro.exceptions.NoUserException
import com.cyriro.platform.UserSessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionBankTest {

    @Test
    fun firstStartImportsTheBundledBankIntoRoom() {
        BankFixture.newUser()
        val metadata = onIo { QuestionCache.syncUserMetadata(App.instance).blockingGet() }

        assertEquals("1.0.0", metadata.version)
        assertEquals(27, metadata.numberOfQuestions)
        assertEquals(setOf("Molecular and Cellular Biology", "Organismal Biology", "Population Biology"),
                metadata.knowledgeAreas.toSet())
        // The imported content version is also written to the user's metadata.
        assertEquals("1.0.0", SessionManager.getUserAppMetadata()!!.currentContentVersion)

        val questions = onIo { DatabaseHolder.database.questionDao.getAll() }.associateBy { it.serial }
        assertEquals(27, questions.size)
        val first = questions.getValue("BIO-0001")
        assertTrue(first.isFree)
        assertEquals(listOf("Hydrogen bonds between complementary bases"), first.answers)
        assertEquals(4, first.distractors.size)
        val counts = onIo { QuestionCache.questionCounts.blockingGet() }
        // 27 questions split evenly into 9 per tier.
        assertEquals(listOf(9, 9, 9), listOf(counts.free, counts.classic, counts.ultimate))

        // Every question gets the user's metric, free ones unlocked
        val metrics = onIo { QuestionMetricCache.loadAllMetrics().blockingGet() }
        // Metrics are keyed by the same serials as the questions, one for each.
        assertEquals(questions.keys, metrics.keys)
        assertEquals(9, metrics.values.count { it.isUnlocked })
    }

    @Test
    fun bankIsNotLoadedWithoutAUser() {
        BankFixture.newUser()
        onIo { UserSessionManager.logOut().blockingAwait(); true }

        val error = assertThrows(RuntimeException::class.java) {
            onIo { QuestionCache.syncUserMetadata(App.instance).blockingGet() }
        }
        // blockingGet surfaces the NoUserException as the cause of a RuntimeException.
        assertTrue(error.cause is NoUserException)
    }
}
