/*
 * Screen that requests a password reset email for an address, which may be prefilled from the
 * launching intent. setupView wires up the toolbar and the reset button. requestReset validates
 * the field, shows progress and subscribes to SessionManager.requestPasswordReset, bound to this
 * activity's lifecycle. On success it toasts the address and closes the screen. On failure it
 * hides progress and shows a snackbar, naming the address when the user is not found or is not an
 * email user.
 */
package com.cyriro.feature.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.commit451.teleprinter.Teleprinter
import com.google.android.material.snackbar.Snackbar
import com.parse.ParseException
import com.cyriro.base.BaseActivity
import com.cyriro.cache.NonEmailUserException
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.ui.FormValidator
import app.ext.anim.fadeIn
import app.ext.anim.fadeOut
import kotlinx.android.synthetic.main.activity_reset_password.*
import timber.log.Timber

class ResetPasswordActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, email: String?): Intent {
            val intent = Intent(context, ResetPasswordActivity::class.java)
            // The extra is put even when email is null, so the extras bundle that the email
            // property force-unwraps exists whenever the screen is launched through this method.
            intent.putExtra("email", email)
            return intent
        }
    }

    private lateinit var teleprinter: Teleprinter

    override fun requiresSession() = false
    /**
     * This is read once, on first access from setupView, and a missing extras bundle throws.
     */
    private val email: String? by lazy(LazyThreadSafetyMode.NONE) { intent.extras!!.get("email") as String? }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_reset_password, container, false)

    override fun setupView(rootView: View, savedInstanceState: Bundle?) {
        teleprinter = Teleprinter(this)
        toolbar.setTitle(R.string.reset_password)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_slate_24dp)
        toolbar.setNavigationOnClickListener({ _ -> onBackPressed() })
        if (email != null) {
            textEmail.editText?.setText(email)
        }
        buttonReset.setOnClickListener({ _ -> requestReset() })
    }

    private fun requestReset() {
        teleprinter.hideKeyboard()
        val email: String
        val requiredMessage = getString(R.string.required_field)
        // Nothing is sent unless FormValidator accepts the field against the required-field
        // message.
        if (FormValidator.validateRequired(requiredMessage, textEmail)) {
            email = textEmail.editText!!.text.toString()
            progress.fadeIn()
            SessionManager.requestPasswordReset(email)
                .bindToLifecycle(this)
                .subscribe({
                    progress.fadeOut(false)
                    showSuccessAndFinish()
                }, {
                    progress.fadeOut(false)
                    showResetError(it)
                })
        }
    }

    /**
     * Whenever details stays null, for example for a ParseException with any code other than
     * EMAIL_NOT_FOUND, the generic reset_failed text is shown.
     */
    private fun showResetError(throwable: Throwable) {
        Timber.e(throwable)
        val details = if (throwable is ParseException) {
            if (throwable.code == ParseException.EMAIL_NOT_FOUND) {
                // The field is read again at failure time, so the message shows what is typed now,
                // which may differ from the address that was sent.
                val email = textEmail.editText!!.text.toString()
                String.format(getString(R.string.reset_failed_no_user), email)
            } else {
                null
            }
        } else if (throwable is NonEmailUserException) {
            val email = textEmail.editText!!.text.toString()
            String.format(getString(R.string.reset_failed_no_user), email)
        } else {
            null
        }
        Snackbar.make(
            rootView,
            details ?: getString(R.string.reset_failed),
            Snackbar.LENGTH_LONG
        ).show()
    }

    private fun showSuccessAndFinish() {
        // The field's text is formatted into reset_success before finish, and the toast stays
        // visible after this screen closes.
        val email = textEmail.editText!!.text.toString()
        val message = String.format(getString(R.string.reset_success), email)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        finish()
    }

}
