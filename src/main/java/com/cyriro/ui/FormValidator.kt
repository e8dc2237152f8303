package com.cyriro.ui

import android.text.InputType
import com.cyriro.clepbiology.R
import com.cyriro.extensions.EmailValidator
import com.google.android.material.textfield.TextInputLayout

object FormValidator {

    /**
     * Marks each empty field with [message] (and an email field holding no valid email address) and returns
     * whether every field is filled in.
     */
    fun validateRequired(message: String, vararg fields: TextInputLayout): Boolean {
        var valid = true
        for (field in fields) {
            // Each layout must hold an EditText.
            val editText = field.editText!!
            val text = editText.text.toString().trim()
            // Only the variation bits are compared, so any text field with the email variation is
            // format-checked.
            val isEmail = editText.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Every field is checked instead of stopping at the first error, so all errors show at
            // once. A now valid field has its old error cleared.
            field.error = when {
                text.isEmpty() -> message
                isEmail && !EmailValidator.isValidEmail(text) -> field.context.getString(R.string.invalid_email)
                else -> null
            }
            if (field.error != null) {
                valid = false
            }
        }
        return valid
    }
}
