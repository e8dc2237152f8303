/*
 * Drives the change-email and change-password screens against the backend BankFixture sets up,
 * then proves the result by logging in. Fields are filled through each TextInputLayout's edit
 * text, and save is triggered through the toolbar menu item. await polls the main looper until the
 * activity finishes or a snackbar appears, and throws on timeout. The second test covers the
 * refusals: a required-field error, a mismatch snackbar, and a wrong current password that leaves
 * the old password working.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountChangeTest {

    private fun await(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    private fun Activity.type(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)

    /**
     * Idles the looper once after the menu action, so messages that need no server reply can be
     * read right away.
     */
    private fun Activity.save() {
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_save, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null while no snackbar is shown, which lets await poll it.
     */
    private fun Activity.snackbar(): String? =
            window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Runs the blocking login through the IO helper; a failed login makes blockingGet throw.
     */
    private fun logIn(email: String, password: String) =
            BankFixture.onIo { SessionManager.logIn(App.instance, email, password).blockingGet() }

    // On a Turkish device, where "I" lowercases to a dotless "ı" by the default locale
    @Test
    @Config(qualifiers = "tr")
    fun changesEmailThenPassword() {
        BankFixture.newUser()
        val email = "in${System.nanoTime()}@example.com"
        val changeEmail = Robolectric.buildActivity(ChangeEmailActivity::class.java,
                ChangeEmailActivity.createIntent(App.instance)).setup().get()
        changeEmail.type(R.id.textNewEmail, email.uppercase())
        changeEmail.type(R.id.textConfirmNewEmail, email.uppercase())
        changeEmail.save()
        await { changeEmail.isFinishing }
        assertEquals("Email updated", ShadowToast.getTextOfLatestToast())
        // RESULT_OK tells the calling screen that the email changed.
        assertEquals(Activity.RESULT_OK, shadowOf(changeEmail).resultCode)

        val changePassword = Robolectric.buildActivity(ChangePasswordActivity::class.java,
                ChangePasswordActivity.createIntent(App.instance)).setup().get()
        // secret-1 is taken as the fixture user's password, as the final login in the other test
        // confirms.
        changePassword.type(R.id.textCurrentPassword, "secret-1")
        changePassword.type(R.id.textNewPassword, "secret-2")
        changePassword.type(R.id.textConfirmNewPassword, "secret-2")
        changePassword.save()
        await { changePassword.isFinishing }
        assertEquals(changePassword.getString(R.string.password_updated), ShadowToast.getTextOfLatestToast())

        // The new email and password log in on the server
        assertEquals(email, logIn(email, "secret-2").email)
    }

    @Test
    fun refusesEmptyOrMismatchedFieldsAndAWrongPassword() {
        BankFixture.newUser()
        val changeEmail = Robolectric.buildActivity(ChangeEmailActivity::class.java,
                ChangeEmailActivity.createIntent(App.instance)).setup().get()
        changeEmail.save()
        // With the new email empty, saving stops at the required-field error on that input.
        assertEquals(changeEmail.getString(R.string.required_field), changeEmail.findViewById<TextInputLayout>(R.id.textNewEmail).error)
        changeEmail.type(R.id.textNewEmail, "a@example.com")
        changeEmail.type(R.id.textConfirmNewEmail, "b@example.com")
        changeEmail.save()
        assertEquals("Email addresses do not match", changeEmail.snackbar())
        assertFalse(changeEmail.isFinishing)

        val changePassword = Robolectric.buildActivity(ChangePasswordActivity::class.java,
                ChangePasswordActivity.createIntent(App.instance)).setup().get()
        changePassword.type(R.id.textCurrentPassword, "wrong-1")
        changePassword.type(R.id.textNewPassword, "secret-2")
        changePassword.type(R.id.textConfirmNewPassword, "secret-2")
        changePassword.save()
        // The wrong current password is refused only after a reply, so the snackbar is awaited
        // rather than read after a single idle.
        val error = changePassword.getString(R.string.change_password_error)
        await { changePassword.snackbar() == error }
        assertFalse(changePassword.isFinishing)
        // A successful login with secret-1 shows the password was left unchanged.
        assertTrue(logIn(SessionManager.currentUser!!.email, "secret-1").objectId != null)
    }
}
