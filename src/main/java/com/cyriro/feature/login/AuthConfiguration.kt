/*
 * Describes how an authentication screen is set up, as flags plus a title, and offers fixed
 * presets keyed by a mode string, each variant copied from the sign-up or login base.
 */
package com.cyriro.feature.login

data class AuthConfiguration(
    val isDeferred: Boolean,
    val isLogin: Boolean,
    val isBackable: Boolean,
    val title: String,
    val showPassword: Boolean,
    val showContinue: Boolean,
    val showLogin: Boolean,
    val showCreateAccount: Boolean,
    val hasAccount: Boolean = false) {

    companion object {
        private val signUp = AuthConfiguration(false, false, true, "Let's get studying!",
            false, true, false, false)

        /**
         * hasAccount is true only for the login base and the reauth copy made from it.
         */
        private val login = AuthConfiguration(false, true, true, "Welcome back!",
            true, false, true, false, true)

        private val configs = mapOf(
            "sign up" to signUp,
            "sign up deferred" to signUp.copy(isDeferred = true),
            "sign up logged out" to signUp.copy(isDeferred = true, isBackable = false),

            "login" to login,
            "login reauth" to login.copy(isDeferred = true, isBackable = false,
                title = "Please sign in again to continue")
        )

        fun defaultConfig() = login

        /**
         * A null or unknown mode throws IllegalStateException instead of falling back to
         * defaultConfig.
         */
        fun fromMode(mode: String?) = configs[mode] ?: error("Config not known for $mode")
    }

}
