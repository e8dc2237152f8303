/*
 * Sends a contact request to the tutor passed in the launch intent. The form is prefilled from the
 * current user. When the contact button is tapped, the fields are validated and the request goes
 * out through the app's wyzantHelper while a progress dialog shows. The submitting flag blocks
 * repeat sends while a request is in flight. Success records analytics and returns RESULT_OK to
 * the caller; failure keeps the form open and shows the error in a snackbar.
 */
package com.cyriro.feature.wyzant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.dialog.DialogFactory
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.extensions.setInputText
import com.cyriro.loading.LoadingDialog
import com.cyriro.model.Tutor
import kotlinx.android.synthetic.main.activity_wyzant_contact_tutor.*

class WyzantContactTutorActivity : BaseActivity() {

    companion object {
        private const val EXTRA_CONTACT_TUTOR = "contact_tutor"

        fun createIntent(context: Context, tutor: Tutor): Intent = Intent(context, WyzantContactTutorActivity::class.java)
            .apply {
                putExtra(EXTRA_CONTACT_TUTOR, tutor)
            }
    }

    private lateinit var tutor: Tutor
    private var submitting = false
    private var progressDialog: LoadingDialog? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_wyzant_contact_tutor, container, false)

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        // The force-unwrap throws if the activity was started without the tutor extra, so
        // createIntent must be used.
        tutor = intent.getParcelableExtra(EXTRA_CONTACT_TUTOR)!!
        toolbar.setTitle(R.string.get_in_touch)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        submitting = false

        buttonContact.setOnClickListener { submitContactRequest() }

        focusFirstInvalidField()
    }

    private fun isValidEmail(target: CharSequence): Boolean {
        // matches requires the whole text to fit Android's EMAIL_ADDRESS pattern, not just part of
        // it.
        return TextUtils.isEmpty(target) == false && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    private fun validateForm(): Boolean {
        // Checks stop at the first failure, so a form with both names empty reports only the first
        // name. Names are checked with isBlank, so a name of only spaces fails here, even though
        // focusFirstInvalidField treats it as filled.
        val errorMessage = when {
            textFirstName.editText!!.text.toString().isBlank() -> "First name field required. Please update it and try again."
            textLastName.editText!!.text.toString().isBlank() -> "Last name field required. Please update it and try again."
            !isValidEmail(textEmail.editText!!.text.toString()) -> "A valid email address is required. Please update it and try again."
            // Only the length is checked: "1234" fails and any text of five or more characters
            // passes.
            textZipCode.editText!!.text.toString().length < 5 -> "A valid zip code is required. Please update it and try again."
            else -> null
        }

        errorMessage?.let {
            Snackbar.make(rootView, it, Snackbar.LENGTH_LONG).show()
        }

        return errorMessage == null
    }

    // Prefills the form from the current user, then focuses the first empty field
    private fun focusFirstInvalidField() {
        val user = currentUser
        textFirstName.setInputText(user.firstName)
        textLastName.setInputText(user.lastName)
        textEmail.setInputText(user.email)
        when {
            textFirstName.editText!!.text.toString().isEmpty() -> textFirstName.requestFocus()
            textLastName.editText!!.text.toString().isEmpty() -> textLastName.requestFocus()
            textEmail.editText!!.text.toString().isEmpty() -> textEmail.requestFocus()
            else -> textZipCode.requestFocus()
        }
    }

    private fun submitContactRequest() {
        if (!validateForm()) {
            return
        }

        // Validation runs before this guard, so a second tap during a send can still show a
        // validation snackbar but never starts a second request.
        if (submitting) {
            return
        }

        submitting = true

        showProgressDialog()

        val wyzantHelper = App.instance.wyzantHelper
        wyzantHelper.contactTutor(
                tutor,
                textFirstName.editText!!.text.toString(),
                textLastName.editText!!.text.toString(),
                textEmail.editText!!.text.toString(),
                // placeholder phone number
                "0000000000",
                textZipCode.editText!!.text.toString())
                .bindToLifecycle(this)
                .subscribe({
                    AnalyticsTracker.trackTutorFormSubmitted()
                    // Both callbacks clear the flag and the dialog, so after an error the user can
                    // retry.
                    submitting = false
                    dismissProgress()
                    setResult(Activity.RESULT_OK)
                    finish()
                }, {
                    submitting = false
                    dismissProgress()
                    // A throwable with no message falls back to the generic text.
                    val errorMessage = it?.message
                            ?: "Uh oh! Looks like there was an issue sending your request. Please try again later."
                    Snackbar.make(rootView, errorMessage, Snackbar.LENGTH_LONG).show()
                })
    }

    private fun showProgressDialog() {
        // Any dialog still referenced is dismissed first, so repeated calls never leave two
        // dialogs on screen.
        dismissProgress()
        progressDialog = DialogFactory.showLoadingDialog(this, "Contacting your tutor", false)
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
    }
}
