package com.cyriro.feature.login

data class AuthConfiguration(
    val isDeferred: Boolean,
    val isLogin: Boolean,
    val showBack: Boolean,
    val titleMessage: String,
    val showTextPassword: Boolean,
    val showContinueButton: Boolean,
    val showLoginButton: Boolean,
    val showCreateAccountButton: Boolean) {

    companion object {
        private val signUp = AuthConfiguration(false, false, true, "Let's get studying!",
            false, true, false, false)

        private val login = AuthConfiguration(false, true, true, "Welcome back!",
            true, false, true, false)

        private val configs = mapOf(
            "sign up" to signUp,
            "sign up deferred" to signUp.copy(isDeferred = true),
            "sign up logged out" to signUp.copy(isDeferred = true, showBack = false),

            "login" to login,
            "login reauth" to login.copy(isDeferred = true, showBack = false,
                titleMessage = "Please sign in again to continue")
        )

        fun default() = login

        fun forMode(mode: String) = configs[mode] ?: error("Config not known for $mode")
    }

}
