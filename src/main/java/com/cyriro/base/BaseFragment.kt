/*
 * Fragment base that requires a BaseActivity host and keeps that host for subclasses. From
 * onCreate it restarts the app when a subclass reports its saved state unusable. It also offers a
 * lifecycle-bound AutoDispose scope and the session's profile.
 */
package com.cyriro.base

import android.content.Context
import android.os.Bundle
import android.view.View
import com.cyriro.App
import com.cyriro.cache.SessionManager
import com.cyriro.cache.UserAppMetadata
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

abstract class BaseFragment : androidx.fragment.app.Fragment() {

    val scopeProvider: AndroidLifecycleScopeProvider by lazy { AndroidLifecycleScopeProvider.from(this) }

    lateinit var baseActivity: BaseActivity
    protected val sessionStore = App.component.preferences

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any other host fails at attach time with IllegalStateException, so baseActivity is set
        // before onCreate reads it.
        if (context !is BaseActivity) {
            throw IllegalStateException("${javaClass.simpleName} needs to be attached to ${BaseActivity::class.java.simpleName}")
        } else {
            baseActivity = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!canRestoreState(savedInstanceState)) {
            baseActivity.restartApp()
        }
    }

    protected open fun canRestoreState(savedInstanceState: Bundle?): Boolean {
        return true
    }

    /**
     * Throws if the session's metadata is no longer in memory.
     */
    protected val currentProfile: UserAppMetadata get() {
        return SessionManager.userAppMetadata!!
    }

    private var viewCache: HashMap<Int, View>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
