/*
 * Runs a sign-in screen whose visible controls are all recomputed from one immutable configuration
 * value kept in `state`. Email, social and anonymous actions call SessionManager or the Parse
 * social utilities, then pass a successful user through a UserSessionManager sync step before
 * opening the dashboard or onboarding. Failures hide the progress dialog and show a Snackbar. All
 * flows share the single `progressDialog` field: showProgress creates a dialog only when none is
 * showing, and hideProgress clears it before each error message and in finish and onDestroy. The
 * starting configuration comes from the "mode" extra written by createIntent.
 */
package com.cyriro.feature.login

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.commit451.teleprinter.Teleprinter
import com.google.android.material.snackbar.Snackbar
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.facebook.ParseFacebookUtils
import com.parse.twitter.ParseTwitterUtils
import com.cyriro.App
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.cache.SessionManager
import com.cyriro.exceptions.NetworkException
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.extensions.ActivityUtils
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.dialog.DialogFactory
import com.cyriro.ui.FormValidator
import com.cyriro.update.UpdateManager
import com.cyriro.update.checkForUpdate
import com.cyriro.platform.CustomTabsLauncher
import com.cyriro.platform.NetworkChecker
import com.cyriro.platform.UserSessionManager
import com.cyriro.loading.LoadingDialog
import kotlinx.android.synthetic.main.activity_auth.*
import timber.log.Timber

/**
 * Activity managing the authorization process. A simple state machine with the following parameters:
 *
 * Text:
 *   * password
 *   * title
 *   * description
 *   * button: continue without signing up
 *   * button: forgot password
 *
 * Button displays:
 *   * login
 *   * continue
 *   * create account
 */
class AuthActivity : BaseActivity() {
    /**
     * Replaced as a whole, through copy or fromMode, rather than changed in place; every
     * replacement must be followed by refreshViews or the screen shows stale controls.
     */
    private var state = AuthConfiguration.defaultConfig()
    private lateinit var teleprinter: Teleprinter
    /**
     * Null means no dialog is on screen, which is what lets showProgress skip creating a second
     * one.
     */
    private var progressDialog: LoadingDialog? = null

    /**
     * Expects attemptLogin to have already validated both fields. The error handler receives
     * state.hasAccount, so an EMAIL_NOT_FOUND reply on an existing-account screen falls through to
     * signUpWithEmail instead of a message.
     */
    private fun loginWithEmail() {
        showProgress()
        val email = getEmailText()
        val password = textPassword.editText!!.text.toString()
        SessionManager.logIn(this, email, password)
                .bindToLifecycle(this)
                .subscribe({
                    AnalyticsTracker.trackEmailAuth(!state.isLogin)
                    syncAfterSignIn(it)
                }, {
                    handleLoginError(it, state.hasAccount)
                })
    }

    /**
     * Returns the new dialog, or null when one is already showing or the activity is finishing.
     * Repeated calls are harmless, but callers that use the result get null in those cases.
     */
    private fun showProgress(): Dialog? = if (progressDialog == null && !isFinishing) {
        progressDialog = DialogFactory.showLoadingDialog(this)
        progressDialog
    } else {
        null
    }

    /**
     * Checks connectivity before any request. When offline it routes a NetworkException through
     * handleSignUpError, so that case gets the same network-required message as a failed request.
     * The trimmed email is passed as both the first and the third argument of signUp.
     */
    private fun signUpWithEmail() {
        AnalyticsTracker.trackSignUpEmailSource(state.isLogin)

        if (NetworkChecker.isConnected(this)) {
            showProgress()
            val email = getEmailText()
            SessionManager
                    .signUp(email, textPassword.editText!!.text.toString(), email)
                    .bindToLifecycle(this)
                    .subscribe({ user ->
                        Timber.d("User signed up with email")
                        syncAfterSignUp(user)
                    }, { e ->
                        handleSignUpError(e)
                    })
        } else {
            handleSignUpError(NetworkException())
        }
    }

    private fun signUpAnonymously() {
        AnalyticsTracker.trackAnonymousOnboarding()
        showProgress()
        // The completable runs onSignUp only after the anonymous user exists. Success opens
        // onboarding with includeName = false, so the name step is skipped.
        SessionManager.signUpAnonymously().flatMapCompletable { anonymousUser -> UserSessionManager.onSignUp(anonymousUser) }
                .bindToLifecycle(this).subscribe({ openOnboarding(false) }, {
            Timber.e(it)
            hideProgress()
            Snackbar.make(rootView, R.string.signup_error_general, Snackbar.LENGTH_SHORT).show()
        })
    }

    /**
     * Sets RESULT_OK and finishes first, then starts the dashboard with the intent passed through
     * ActivityUtils.clearTask.
     */
    private fun openDashboard() {
        setResult(Activity.RESULT_OK)
        finish()
        startActivity(DashboardActivity.createIntent(this).also {
            ActivityUtils.clearTask(it)
        })
    }

    /**
     * Derives every visibility from state. For example, welcomeBackState (hasAccount true,
     * showLogin true) shows forgot-password, login, password and rootSignUp, and hides the
     * description, the legal block and continue-without-signing-up. The back icon is only ever set
     * here, never removed.
     */
    private fun refreshViews() {
        if (state.isBackable) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_slate_24dp)
        }

        textTitle.text = state.title
        textDescription.visibility = if (!state.hasAccount) View.VISIBLE else View.GONE
        textPassword.visibility = if (state.showPassword) View.VISIBLE else View.GONE
        buttonContinueWithoutSigningUp.visibility = if (!state.isLogin && !state.hasAccount) View.VISIBLE else View.GONE
        buttonForgotPassword.visibility = if (state.hasAccount) View.VISIBLE else View.GONE
        buttonContinue.visibility = if (state.showContinue) View.VISIBLE else View.GONE
        buttonCreateAccount.visibility = if (state.showCreateAccount) View.VISIBLE else View.GONE
        buttonLogin.visibility = if (state.showLogin) View.VISIBLE else View.GONE

        textPassword.hint = if (state.hasAccount) "Password" else "Create Password"
        rootSignUp.visibility = if (state.hasAccount) View.VISIBLE else View.GONE
        rootLegal.visibility = if (!state.hasAccount) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing if the email field fails the required check. A lookup failure only hides the
     * spinner and logs the error, so state stays as it was.
     */
    private fun checkAccountExistsNow() {
        val requiredField = getString(R.string.required_field)
        if (FormValidator.validateRequired(requiredField, textEmail)) {
            progressEmail.visibility = View.VISIBLE
            SessionManager
                    .usernameExists(getEmailText())
                    .bindToLifecycle(this)
                    .subscribe({ hasAccount ->
                        progressEmail.visibility = View.GONE

                        // An existing account switches to welcomeBackState and shows the "already
                        // have an account" banner, which hides itself after 5000 ms; otherwise the
                        // screen switches to signUpState.
                        state = if (hasAccount) {
                            textAlreadyHaveAccount.visibility = View.VISIBLE
                            textAlreadyHaveAccount.postDelayed({ textAlreadyHaveAccount.visibility = View.GONE }, 5000)
                            welcomeBackState
                        } else {
                            signUpState
                        }
                        refreshViews()

                    }, {
                        progressEmail.visibility = View.GONE
                        Timber.e(it)
                    })
        }
    }

    /**
     * Trimmed so that surrounding spaces do not change the lookup, login or reset-password email.
     */
    private fun getEmailText(): String = textEmail.editText!!.text.toString().trim()

    private fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Requires both email and password. In login mode the user must confirm a warning dialog
     * before loginWithEmail runs; cancelling sends no request.
     */
    private fun attemptLogin() {
        teleprinter.hideKeyboard()
        val requiredField = getString(R.string.required_field)
        if (FormValidator.validateRequired(requiredField, textEmail, textPassword)) {
            if (state.isLogin) {
                MaterialDialog.Builder(this)
                        .title(R.string.warning)
                        .content(R.string.login_warning)
                        .positiveText(R.string.continue_).onPositive { _, _ ->
                    loginWithEmail()
                }
                        .negativeText(R.string.cancel)
                        .show()
            } else {
                loginWithEmail()
            }
        }
    }

    /**
     * Whether logout succeeds or fails, the user sees the same login_failed message and the
     * progress dialog is cleared.
     */
    private fun logOutAfterSyncFailure() {
        UserSessionManager.logOut().bindToLifecycle(this).subscribe({
            hideProgress()
            Snackbar.make(rootView, R.string.login_failed, Snackbar.LENGTH_SHORT).show()
        }, {
            Timber.e(it)
            val error = RuntimeException("User failed to sign out after failed sync")
            Timber.log(1337, error)
            hideProgress()
            Snackbar.make(rootView, R.string.login_failed, Snackbar.LENGTH_SHORT).show()
        })
    }

    /**
     * Computed from the current state on every access, so fields not listed here, such as isLogin,
     * isBackable and showCreateAccount, carry over unchanged.
     */
    private val welcomeBackState
        get() = state.copy(
                hasAccount = true,
                showPassword = true,
                showContinue = false,
                showLogin = true,
                title = "Welcome back!"
        )

    /**
     * Also rebuilt on each access. Unlike welcomeBackState, it forces showCreateAccount on.
     */
    private val signUpState
        get() = state.copy(
                hasAccount = false,
                showPassword = true,
                showContinue = false,
                showLogin = false,
                showCreateAccount = true,
                title = "Let's get studying!"
        )

    /**
     * Tells BaseActivity that this screen does not need an existing session.
     */
    override fun requiresSession(): Boolean = false

    /**
     * Dismisses the dialog before the window goes away, so that openDashboard and openOnboarding
     * leave no dialog behind.
     */
    override fun finish() {
        hideProgress()
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to ParseFacebookUtils so that the Facebook login started in
        // setupView can deliver its LogInCallback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        hideProgress()
        super.onDestroy()
    }

    /**
     * Starts onboarding before finishing. includeName defaults to true for email and social
     * sign-ups.
     */
    private fun openOnboarding(includeName: Boolean = true) {
        startActivity(OnboardingCreateAccountActivity.createIntent(this, includeName))
        finish()
    }

    /**
     * Only "facebook" and "twitter" are tracked; any other provider string is ignored silently.
     */
    private fun trackSocialProvider(provider: String) {
        when (provider) {
            "facebook" -> {
                AnalyticsTracker.trackFacebookAuth(!state.isLogin)
            }
            "twitter" -> {
                AnalyticsTracker.trackTwitterAuth(!state.isLogin)
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_auth, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        teleprinter = Teleprinter(this)

        // Read before the first refreshViews so the initial layout matches the requested mode.
        val value = intent.getStringExtra("mode")
        state = AuthConfiguration.fromMode(value)

        Timber.d("Configuring for mode $value")
        refreshViews()

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Returning true consumes the editor action, so the keyboard action does not also perform
        // its default behaviour.
        textEmail.editText?.setOnEditorActionListener { _, _, _ ->
            checkAccountExistsNow()
            true
        }

        textPassword.editText?.setOnEditorActionListener { _, _, _ ->
            attemptLogin()
            true
        }

        buttonContinue.setOnClickListener { checkAccountExistsNow() }
        buttonLogin.setOnClickListener { attemptLogin() }
        buttonCreateAccount.setOnClickListener { signUpWithEmail() }
        buttonForgotPassword.setOnClickListener {
            val intent = ResetPasswordActivity.createIntent(this, getEmailText())
            startActivity(intent)
            AnalyticsTracker.trackForgotPassword()
        }

        buttonFacebook.setOnClickListener {
            // The dialog stays up until onSocialLoginResult hides it on error or cancel, or until
            // the sync step navigates away.
            showProgress()
            ParseFacebookUtils.logInWithReadPermissionsInBackground(
                    this,
                    UserSessionManager.getFacebookPermissions(),
                    LogInCallback { user, e -> onSocialLoginResult("facebook", user, e) })
        }

        buttonTwitter.setOnClickListener {
            showProgress()
            ParseTwitterUtils.logIn(this, LogInCallback { user, e -> onSocialLoginResult("twitter", user, e) })
        }

        buttonContinueWithoutSigningUp.setOnClickListener { signUpAnonymously() }
        // Lets a user on the existing-account layout switch to the create-account layout without a
        // new lookup.
        rootSignUp.setOnClickListener {
            state = signUpState
            refreshViews()
        }

        val customTabsLauncher = CustomTabsLauncher(this)
        buttonTermsOfService.setOnClickListener(TermsOfServiceClickListener(customTabsLauncher))

        buttonPrivacyPolicy.setOnClickListener(PrivacyPolicyClickListener(customTabsLauncher))
    }

    /**
     * Logs the error, clears progress and picks a message. Example: ParseException EMAIL_NOT_FOUND
     * with signUpIfNotFound true starts signUpWithEmail and shows nothing. Other ParseExceptions
     * keep login_error, and a NetworkException switches to network_connection_required.
     */
    private fun handleLoginError(error: Throwable, signUpIfNotFound: Boolean) {
        Timber.e(error)
        hideProgress()
        var message = getString(R.string.login_error)
        var showMessage = true
        when (error) {
            is ParseException -> {
                if (error.code == ParseException.EMAIL_NOT_FOUND && signUpIfNotFound) {
                    signUpWithEmail()
                    showMessage = false
                }
            }
            is NetworkException -> {
                message = getString(R.string.network_connection_required)
            }
        }

        if (showMessage) {
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * showProgress does nothing if a dialog is already showing. A sync failure logs the user out
     * through logOutAfterSyncFailure instead of opening the dashboard.
     */
    private fun syncAfterSignIn(user: ParseUser) {
        showProgress()
        UserSessionManager.onLogin(user, App.instance.versionChecker).bindToLifecycle(this).subscribe({
            onLoginDone(true)
        }, {
            Timber.e(it)
            val error = RuntimeException("User failed to sync during sign in")
            Timber.log(1337, error)
            logOutAfterSyncFailure()
        })
    }

    /**
     * syncAfterSignIn passes true, so that path goes straight to the dashboard. With false, only
     * non-login mode runs the update check, handing it the result of showProgress, before opening
     * the dashboard.
     */
    private fun onLoginDone(skipOnboarding: Boolean) {
        if (skipOnboarding) {
            openDashboard()
        } else if (!state.isLogin) {
            UpdateManager.checkForUpdate(this, showProgress()) {
                openDashboard()
            }

        } else {
            openDashboard()
        }
    }

    /**
     * The order of cases matters: an exception is checked first, then a null user (treated as a
     * cancel), then isNew, which splits sign-up sync from sign-in sync.
     */
    private fun onSocialLoginResult(provider: String, user: ParseUser?, e: ParseException?) {
        when {
            e != null -> {
                Timber.e(e)
                hideProgress()
                showSnackbar("Unable to start login")
            }
            user == null -> {
                Timber.d("User canceled their login")
                hideProgress()
            }
            user.isNew -> {
                Timber.d("User signed up and logged in through social")
                syncAfterSignUp(user)
                trackSocialProvider(provider)
            }
            else -> {
                Timber.d("user signed in through social")
                syncAfterSignIn(user)
                trackSocialProvider(provider)
            }
        }
    }

    /**
     * Always shows exactly one Snackbar. USERNAME_TAKEN and EMAIL_TAKEN map to the email-in-use
     * message, a NetworkException maps to network-required, and anything else keeps the general
     * sign-up error.
     */
    private fun handleSignUpError(error: Throwable) {
        Timber.e(error)
        hideProgress()
        var message = getString(R.string.signup_error_general)
        when (error) {
            is ParseException -> {
                if (error.code == ParseException.USERNAME_TAKEN || error.code == ParseException.EMAIL_TAKEN) {
                    message = getString(R.string.signup_error_email_in_use)
                }
            }
            is NetworkException -> {
                message = getString(R.string.network_connection_required)
            }
        }
        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * On success, opens onboarding with the default name step. On failure, the user stays on this
     * screen with a general sign-up error.
     */
    private fun syncAfterSignUp(user: ParseUser) {
        showProgress()
        UserSessionManager.onSignUp(user).bindToLifecycle(this).subscribe({ openOnboarding() }, {
            Timber.e(it)
            hideProgress()
            Snackbar.make(rootView, R.string.signup_error_general, Snackbar.LENGTH_SHORT).show()
        })
    }

    companion object {
        /**
         * Without an explicit mode, the screen starts in "sign up"; setupView hands the value to
         * AuthConfiguration.fromMode.
         */
        fun createIntent(context: Context, mode: String = "sign up"): Intent {
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtra("mode", mode)
            return intent
        }
    }
}
