/*
 * Base for the app's activities: onCreate builds the screen only when an in-memory session exists
 * and the saved state can be restored, and otherwise relaunches the process at the launch screen.
 * When that check passes, subclasses build their root view in createView and then wire it up in
 * setupView, in that order. The stored root is then shared with rootView and showSnackbar. The
 * class also exposes the session's user and profile, the shared preference stores, a
 * lifecycle-bound AutoDispose scope, and hooks to start and stop the gimbal.
 */
package com.cyriro.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.processphoenix.ProcessPhoenix
import com.cyriro.App
import com.cyriro.cache.AppUser
import com.cyriro.cache.SessionManager
import com.cyriro.cache.UserAppMetadata
import com.cyriro.feature.launch.LaunchActivity
import com.cyriro.platform.SupportManager
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.intercom.android.sdk.Intercom
import lib.orientation.gimbal.Gimbal
import timber.log.Timber

abstract class BaseActivity :
    AppCompatActivity() {

    protected lateinit var root: View
    val rootView: View get() = root

    private lateinit var gimbal: Gimbal

    /**
     * These are read from App.component when the activity object is constructed, so the component
     * must exist before any subclass is instantiated.
     */
    protected val syncManager = App.component.syncManager
    protected val prefs = App.component.appPreferences
    protected val sessionStore = App.component.preferences

    val scopeProvider: AndroidLifecycleScopeProvider by lazy { AndroidLifecycleScopeProvider.from(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The check short-circuits. A screen that does not require a session never consults
        // canRestoreState. One that does needs both a valid session and restorable state: for
        // example, a user present but metadata cleared gives false and restarts the app.
        if (!requiresSession() || (isSessionValid() && canRestoreState(savedInstanceState))) {
            gimbal = Gimbal(this)
            root = createView(layoutInflater, null, savedInstanceState)
            setContentView(root)
            setupView(root, savedInstanceState)
        } else {
            // On this path root and gimbal stay uninitialized, so rootView, showSnackbar,
            // startGimbal and stopGimbal throw if they are reached.
            restartApp()
        }
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the support launcher is hidden again each time any
        // subclass comes to the foreground.
        SupportManager.setLauncherVisibility(Intercom.Visibility.GONE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        try {
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
        }
    }

    protected fun startGimbal() {
        gimbal.start()
    }

    protected fun stopGimbal() {
        gimbal.stop()
    }

    protected abstract fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View

    /**
     * Called from onCreate right after the content view is set; skipped when the app has to restart.
     */
    protected abstract fun setupView(contentView: View, savedInstanceState: Bundle?)

    /**
     * Return false to bail out and restart the app when the saved state can't be used.
     */
    open fun canRestoreState(savedInstanceState: Bundle?): Boolean {
        return true
    }

    protected fun asContext(): Context {
        return this
    }

    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
    }

    protected open fun requiresSession() = true

    /**
     * Both the current user and their app metadata have to be in memory.
     */
    private fun isSessionValid(): Boolean {
        val currentUser = SessionManager.currentUser
        val userAppMetadata = SessionManager.userAppMetadata
        return currentUser != null && userAppMetadata != null
    }

    fun restartApp() {
        Timber.d("Bailing out, did not pass validation checks (probably something was cleared from memory)")
        ProcessPhoenix.triggerRebirth(this, LaunchActivity.createIntent(this))
    }

    fun showSnackbar(text: String, duration: Int = Snackbar.LENGTH_SHORT) {
        Snackbar.make(root, text, duration).show()
    }

    fun showToast(text: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, text, duration).show()
    }

    /**
     * The non-null assertion throws if the session was cleared; onCreate checks for this only on
     * screens where requiresSession returns true.
     */
    val currentUser: AppUser get() {
        return SessionManager.currentUser!!
    }

    val currentProfile: UserAppMetadata get() {
        return SessionManager.userAppMetadata!!
    }
}
