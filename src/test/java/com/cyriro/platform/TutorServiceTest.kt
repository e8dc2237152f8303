/*
 * Calls the tutor service directly, without any screens, with blocking calls run off the main
 * thread through onIo. The first test checks that the service is available, that it returns three
 * tutor ids, and that contacting a tutor saves the first name on the user and stores a
 * TutorContact record that includes the app name. The second test shows that a contact the cloud
 * refuses reaches the caller as an exception.
 */
package com.cyriro.platform

import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.BankFixture.onIo
import com.cyriro.cache.SessionManager
import com.cyriro.model.Tutor
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TutorServiceTest {
    private lateinit var email: String

    @Before
    fun signIn() {
        email = BankFixture.newUser().email
    }

    @Test
    fun tutorIsContactedThroughTheCloud() {
        val service = App.instance.wyzantHelper
        assertEquals(TutorService.Availability.AVAILABLE, onIo { service.fetchAvailability().blockingGet() })
        val tutors = onIo { service.fetchTutors.blockingGet() }
        assertEquals(listOf(1001L, 1002L, 1003L), tutors.map { it.id })

        onIo { service.contactTutor(tutors.first(), "Ada", "Lovelace", email, "0000000000", "73301").blockingAwait() }

        // Reloads the stored user to check that contacting saved the first name.
        assertEquals("Ada", SessionManager.restoreCurrentUser()!!.firstName)
        val contact = ParseQuery.getQuery<ParseObject>("TutorContact").whereEqualTo("emailAddress", email).first
        assertEquals(listOf("Ada", "Lovelace", "73301", tutors.first().name, service.appName),
                listOf("firstName", "lastName", "zipCode", "tutorName", "appName").map { contact.getString(it) })
    }

    @Test
    fun contactOfAGoneTutorFailsToTheCaller() {
        val gone = Tutor(9999, "Gone", null, null, 0, 0.0, null, null, null)
        assertThrows(RuntimeException::class.java) {
            // blockingAwait rethrows the Completable's error, and RxJava wraps checked exceptions
            // in RuntimeException, so asserting RuntimeException covers both cases.
            onIo { App.instance.wyzantHelper.contactTutor(gone, "Ada", "Lovelace", email, "0000000000", "73301").blockingAwait() }
        }
    }
}
