/*
 * Lets the signed-in user change their email address. setupView builds the toolbar, and its save
 * item calls submitEmailChange. That method validates both fields and the network connection, then
 * sends the lowercased address through currentUser.changeEmail wrapped by RxUtils.bind with this
 * activity. On success it posts a SessionChangedEvent, returns RESULT_OK and finishes. On error it
 * logs and stays open so the user can retry.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.base.BaseActivity
import com.cyriro.event.SessionChangedEvent
import com.cyriro.extensions.changeEmail
import com.cyriro.extensions.RxUtils
import com.cyriro.platform.EventBusHelper
import com.cyriro.platform.NetworkChecker
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_change_email.*
import timber.log.Timber

/**
 * Activity for changing your email
 */
class ChangeEmailActivity : BaseActivity() {

    private fun submitEmailChange() {
        // Every check below runs even after an earlier one fails, so several messages can appear;
        // valid only decides whether the request is sent.
        var valid = true
        val errorText = getString(com.cyriro.clepbiology.R.string.required_field)

        // isNullOrEmpty catches only an empty field; a whitespace-only address passes this check.
        if (textNewEmail.editText!!.text.isNullOrEmpty()) {
            textNewEmail.error = errorText
            valid = false
        } else {
            textNewEmail.error = null
        }

        if (textNewEmail.editText!!.text.toString() != textConfirmNewEmail.editText!!.text.toString()) {
            valid = false
            showSnackbar("Email addresses do not match")
        }

        if (!NetworkChecker.isConnected(this)) {
            valid = false
            showSnackbar(getString(com.cyriro.clepbiology.R.string.no_internet_error), Snackbar.LENGTH_LONG)
        }

        if (valid) {
            // Only the submitted value is lowercased, after the comparison above has already run.
            RxUtils.bind(currentUser.changeEmail(textNewEmail.editText!!.text.toString().lowercase()), this)
              .subscribe({
                  EventBusHelper.post(SessionChangedEvent())
                  showToast("Email updated")
                  // The result is set before finish so the caller receives RESULT_OK.
                  setResult(Activity.RESULT_OK)
                  finish()
              }, {
                  Timber.e(it)
                  showSnackbar("Unable to change email")
              })
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(com.cyriro.clepbiology.R.layout.activity_change_email, container, false)
    }

    override fun setupView(rootView: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(com.cyriro.clepbiology.R.string.change_email)
        toolbar.setNavigationIcon(com.cyriro.clepbiology.R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(com.cyriro.clepbiology.R.menu.save)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == com.cyriro.clepbiology.R.id.action_save) {
                submitEmailChange()
                true
            } else {
                false
            }
        }
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ChangeEmailActivity::class.java)
        }
    }
}
