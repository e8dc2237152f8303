/*
 * Lets the user change their password. setupView creates the Teleprinter and builds the toolbar,
 * and its save item hides the keyboard before validating the three fields in order. It then checks
 * that the two new passwords match and that the network is up, and sends the old and new passwords
 * through currentUser.changePassword while a loading dialog shows. Success dismisses the dialog,
 * shows a toast, returns RESULT_OK and finishes; failure logs, dismisses the dialog and shows a
 * snackbar. setupPasswordHelp turns one phrase of the help text into a link to the help center.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.commit451.teleprinter.Teleprinter
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.changePassword
import com.cyriro.extensions.RxUtils
import com.cyriro.platform.NetworkChecker
import com.cyriro.platform.SupportManager
import com.cyriro.dialog.DialogFactory
import com.cyriro.ui.LinkSpan
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_change_password.*
import timber.log.Timber

/**
 * Activity for changing your password
 */
class ChangePasswordActivity : BaseActivity() {

    /**
     * Assigned at the start of setupView, before the menu listener that uses it is registered;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var teleprinter: Teleprinter

    /**
     * Makes the tappable part of the password help text open the help center
     */
    private fun setupPasswordHelp() {
        val passwordHelpText = textPasswordHelp.text
        val tappableText = resources.getString(com.cyriro.clepbiology.R.string.password_help_tappable)
        // Requires the tappable string to occur in the help text, and only its first occurrence is
        // linked.
        val start = passwordHelpText.indexOf(tappableText)
        // End is exclusive: for help text "Forgot it? Get help" and tappable "Get help", start is
        // 11 and end is 19.
        val end = tappableText.length + start
        val linkSpan = LinkSpan { SupportManager.showHelpCenter() }
        // The text is copied into a SpannableStringBuilder because the TextView's current text
        // can't be assumed to accept spans.
        val spannable = SpannableStringBuilder().append(passwordHelpText).apply {
            setSpan(linkSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textPasswordHelp.text = spannable
        // Without LinkMovementMethod the TextView does not pass taps to the span, so the link
        // would not respond.
        textPasswordHelp.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(com.cyriro.clepbiology.R.layout.activity_change_password, container, false)
    }

    override fun setupView(rootView: View, savedInstanceState: Bundle?) {
        teleprinter = Teleprinter(this)
        toolbar.setTitle(com.cyriro.clepbiology.R.string.change_password)
        toolbar.setNavigationIcon(com.cyriro.clepbiology.R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(com.cyriro.clepbiology.R.menu.save)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == com.cyriro.clepbiology.R.id.action_save) {
                // Runs on every save tap, whether or not validation later passes.
                teleprinter.hideKeyboard()
                val errorText = getString(com.cyriro.clepbiology.R.string.required_field)

                // Each field is only checked once the ones before it are filled in
                var valid = if (textCurrentPassword.editText!!.text.isNullOrEmpty()) {
                    // When this field is empty, the later fields are not checked, so any error
                    // they already show stays as it was.
                    textCurrentPassword.error = errorText
                    false
                } else {
                    textCurrentPassword.error = null
                    true
                }
                if (valid) {
                    valid = if (textNewPassword.editText!!.text.isNullOrEmpty()) {
                        textNewPassword.error = errorText
                        false
                    } else {
                        textNewPassword.error = null
                        true
                    }
                    if (valid) {
                        valid = if (textConfirmNewPassword.editText!!.text.isNullOrEmpty()) {
                            textConfirmNewPassword.error = errorText
                            false
                        } else {
                            textConfirmNewPassword.error = null
                            true
                        }
                    }
                }

                // Runs regardless of the required checks; two empty new-password fields are equal,
                // so then only the required errors appear.
                if (textNewPassword.editText!!.text.toString() != textConfirmNewPassword.editText!!.text.toString()) {
                    valid = false
                    showSnackbar("Passwords do not match")
                }

                if (!NetworkChecker.isConnected(this)) {
                    valid = false
                    showSnackbar(getString(com.cyriro.clepbiology.R.string.no_internet_error), Snackbar.LENGTH_LONG)
                }

                if (valid) {
                    // Kept in a local so both the success and error callbacks can dismiss it.
                    val loadingDialog = DialogFactory.showLoadingDialog(this)

                    // Passwords are read untrimmed, exactly as typed.
                    val oldPassword = textCurrentPassword.editText!!.text.toString()
                    val newPassword = textNewPassword.editText!!.text.toString()
                    RxUtils.bind(currentUser.changePassword(oldPassword, newPassword), this)
                      .subscribe({
                          loadingDialog.dismiss()
                          showToast(getString(com.cyriro.clepbiology.R.string.password_updated))
                          setResult(Activity.RESULT_OK)
                          finish()
                      }, {
                          Timber.e(it)
                          loadingDialog.dismiss()
                          showSnackbar(getString(com.cyriro.clepbiology.R.string.change_password_error))
                      })
                }
                // The tap counts as handled even when validation failed and nothing was sent.
                true
            } else {
                // Other menu items fall through to default handling.
                false
            }
        }
        // Called after the toolbar setup; it needs textPasswordHelp already inflated by
        // createView.
        setupPasswordHelp()
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ChangePasswordActivity::class.java)
        }
    }
}
