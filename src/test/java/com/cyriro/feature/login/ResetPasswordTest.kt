/*
 * Drives the password-reset screen under Robolectric against the backend that BankFixture
 * prepares, covering both the success path and the refusals. Each test opens the activity through
 * its createIntent factory and clicks the reset button. Results that arrive from off the main
 * thread are then awaited with settle, which keeps idling the main looper until a condition holds.
 */
package com.cyriro.feature.login

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.clepbiology.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {

    /**
     * Runs before every test, so each one starts with the network-state permission granted to the
     * application.
     */
    @Before
    fun grantInstallPermissions() = shadowOf(App.instance).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)

    private fun open(email: String?) =
        Robolectric.buildActivity(ResetPasswordActivity::class.java, ResetPasswordActivity.createIntent(App.instance, email)).setup().get()

    /**
     * Idles the main looper up to 50 times with a 100 ms sleep between tries, giving a background
     * result about five seconds to post back. On timeout it returns quietly and leaves the next
     * assertion to report the failure.
     */
    private fun settle(done: () -> Boolean) =
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }

    @Test
    fun resetSendsTheEmailAndCloses() {
        // The email AuthActivity hands over is filled in
        val email = BankFixture.newUser().email
        val screen = open(email)
        screen.findViewById<View>(R.id.buttonReset).performClick()
        // Finishing is the sign that the reset request came back, so the toast is only checked
        // after it.
        settle { screen.isFinishing }
        assertTrue(screen.isFinishing)
        assertEquals("Password reset email sent to $email", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyMalformedAndUnknownEmailsAreRefused() {
        val screen = open(null)
        val field = screen.findViewById<TextInputLayout>(R.id.textEmail)
        // Both format checks give their inline field error right after the click, with no settling
        // needed.
        for ((typed, error) in listOf("" to "This field is required", "not-an-email" to "Enter a valid email address")) {
            field.editText!!.setText(typed)
            screen.findViewById<View>(R.id.buttonReset).performClick()
            assertEquals(error, field.error.toString())
        }

        // The nanosecond timestamp makes the address unique for each run, so it matches no account
        // the fixture created.
        val unknown = "nobody${System.nanoTime()}@example.com"
        field.editText!!.setText(unknown)
        screen.findViewById<View>(R.id.buttonReset).performClick()
        // Declared as a function so each call looks the snackbar text view up again, because it is
        // absent until the refusal is shown.
        fun snackbar() = screen.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        settle { snackbar() != null }
        assertEquals("No email account found for $unknown", snackbar().text.toString())
        assertFalse(screen.isFinishing)
    }
}
