/*
 * True only for a non-null string that matches Android's email address pattern.
 */
package com.cyriro.extensions

import android.util.Patterns

object EmailValidator {

    fun isValidEmail(email: String?): Boolean {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
