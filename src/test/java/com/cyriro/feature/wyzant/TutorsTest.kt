/*
 * Drives the tutor feature on screen. The first test picks a tutor from the list, opens the detail
 * and fills in the contact form. A three-digit zip is refused there, and a five-digit one is saved
 * as a TutorContact record that the test reads back through Parse, after which the detail screen
 * reports it as sent. The second test contacts a tutor id the cloud refuses and expects the error
 * in a snackbar with the form left open.
 */
package com.cyriro.feature.wyzant

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.clepbiology.R
import com.cyriro.model.Tutor
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TutorsTest {
    /**
     * Unlike the other helpers, this one returns silently after 100 rounds of 100 ms; the
     * assertions that follow it catch a timeout.
     */
    private fun settle(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
    }

    /**
     * Reads the snackbar's text view by id from the activity; null while no snackbar is shown.
     */
    private fun snackbar(activity: Activity) =
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Sets the text inside a TextInputLayout's edit field.
     */
    private fun Activity.type(field: Int, text: String) = findViewById<TextInputLayout>(field).editText!!.setText(text)

    @Test
    fun tutorIsPickedFromTheListAndContacted() {
        val email = BankFixture.newUser().email
        val list = Robolectric.buildActivity(WyzantTutorActivity::class.java, WyzantTutorActivity.createIntent(App.instance)).setup().get()
        val tutors = list.findViewById<RecyclerView>(R.id.list)
        // Waits for all four items and for row 1 to be bound, because the click below needs its
        // view.
        settle { tutors.adapter!!.itemCount == 4 && tutors.findViewHolderForAdapterPosition(1) != null }
        assertEquals(4, tutors.adapter!!.itemCount) // a header and the stand-in's three tutors
        // A tap while the list is rebound, before its next layout, opens nothing
        val row = tutors.findViewHolderForAdapterPosition(1)!!.itemView
        // Invalidates the bound holders until the next layout; the test requires a tap on this
        // stale row to start nothing.
        tutors.adapter!!.notifyDataSetChanged()
        row.performClick()
        assertNull(shadowOf(list).nextStartedActivity)
        settle { tutors.findViewHolderForAdapterPosition(1) != null }
        // Fetches the holder again after layout, because the earlier one is no longer bound.
        tutors.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val picked = shadowOf(list).nextStartedActivity
        // The detail intent carries the tutor as a parcel; 1001 is the first id the tutor service
        // returns in TutorServiceTest.
        val tutor = picked.getParcelableExtra<Tutor>("tutor_details")!!
        assertEquals(1001L, tutor.id)
        val detail = Robolectric.buildActivity(WyzantTutorDetailActivity::class.java, picked).setup().get()
        val rows = detail.findViewById<RecyclerView>(R.id.list)
        // The contact button is in the last row, which only exists once it is scrolled into view
        // and bound.
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)
        settle { detail.findViewById<TextView>(R.id.buttonContact) != null }
        detail.findViewById<TextView>(R.id.buttonContact).performClick()

        val form = shadowOf(detail).nextStartedActivityForResult
        val contact = Robolectric.buildActivity(WyzantContactTutorActivity::class.java, form.intent).setup().get()
        // The email field is filled in from the signed-in user.
        assertEquals(email, contact.findViewById<TextInputLayout>(R.id.textEmail).editText!!.text.toString())
        contact.type(R.id.textFirstName, "Ada")
        contact.type(R.id.textLastName, "Lovelace")
        // A three-digit zip must be refused with a snackbar while the form stays open; the
        // five-digit one below is accepted.
        contact.type(R.id.textZipCode, "733")
        contact.findViewById<TextView>(R.id.buttonContact).performClick()
        settle { snackbar(contact) != null }
        assertEquals("A valid zip code is required. Please update it and try again.", snackbar(contact))
        assertFalse(contact.isFinishing)

        contact.type(R.id.textZipCode, "73301")
        contact.findViewById<TextView>(R.id.buttonContact).performClick()
        settle { contact.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(contact).resultCode)
        // Reads the record the cloud stored for this email to check the submitted fields and the
        // tutor's name.
        val sent = ParseQuery.getQuery<ParseObject>("TutorContact").whereEqualTo("emailAddress", email).first
        assertEquals(listOf("Ada", "Lovelace", "73301", tutor.name), listOf("firstName", "lastName", "zipCode", "tutorName").map { sent.getString(it) })

        // Passing RESULT_OK back to the detail screen is what makes it show the sent message.
        shadowOf(detail).receiveResult(form.intent, Activity.RESULT_OK, null)
        settle { snackbar(detail) != null }
        assertEquals(detail.getString(R.string.tutor_message_sent), snackbar(detail))
    }

    @Test
    fun contactThatTheCloudRefusesShowsItsErrorAndStays() {
        BankFixture.newUser()
        // A tutor id the cloud does not know; its error text names the id, and the form must stay
        // open.
        val gone = Tutor(9999, "Gone", null, null, 0, 0.0, null, null, null)
        val contact = Robolectric.buildActivity(WyzantContactTutorActivity::class.java,
                WyzantContactTutorActivity.createIntent(App.instance, gone)).setup().get()
        contact.type(R.id.textFirstName, "Ada")
        contact.type(R.id.textLastName, "Lovelace")
        contact.type(R.id.textZipCode, "73301")
        contact.findViewById<TextView>(R.id.buttonContact).performClick()
        settle { snackbar(contact) != null }
        assertTrue(snackbar(contact)!!.contains("Tutor 9999 is no longer available"))
        assertFalse(contact.isFinishing)
    }
}
