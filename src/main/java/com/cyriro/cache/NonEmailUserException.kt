/*
 * Exception with a fixed message for a password reset on a non-email account.
 */
package com.cyriro.cache

class NonEmailUserException : Exception() {
    override val message: String?
        get() = "Password reset attempted for non-email user"
}
