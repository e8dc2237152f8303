/*
 * Switches the app's content to a newer version taken from a version manifest. The manifest and
 * the current version arrive in the launch intent. The screen checks connectivity, picks the
 * latest compatible version and asks the app's version checker to switch to it while a loading
 * dialog shows. On success it opens the dashboard; on failure it shows a toast. Every path,
 * including no network, ends by finishing this screen.
 */
package com.cyriro.feature.version

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.dialog.DialogFactory
import com.cyriro.extensions.ActivityUtils
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.loading.LoadingDialog
import com.cyriro.update.UpdateManager
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import com.cyriro.platform.NetworkChecker
import timber.log.Timber

class RemoteContentUpdateActivity : BaseActivity() {

    companion object {
        private const val EXTRA_VERSION_MANIFEST = "version_manifest"
        private const val EXTRA_VERSION = "version"

        /**
         * Always launch through this intent, because setupView force-unwraps both extras and
         * throws a NullPointerException if either is missing.
         */
        fun createIntent(
            context: Context,
            versionManifest: VersionManifest,
            version: Version
        ): Intent = Intent(context, RemoteContentUpdateActivity::class.java)
            .apply {
                putExtra(EXTRA_VERSION_MANIFEST, versionManifest)
                putExtra(EXTRA_VERSION, version)
            }
    }

    /**
     * Set by showProgressDialog and dismissed by both outcomes of loadVersion, but never reset to
     * null afterwards.
     */
    private var progressDialog: LoadingDialog? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_remote_content_update, container, false)

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        Timber.d("Loading remote content")
        rootView.setOnClickListener { finish() }

        val manifest: VersionManifest? = intent.getParcelableExtra(EXTRA_VERSION_MANIFEST)
        val version: Version? = intent.getParcelableExtra(EXTRA_VERSION)
        startUpdate(manifest!!, version!!)
    }

    override fun finish() {
        // The transition is overridden right after super.finish, so every exit path, including
        // tapping the root view, uses the fade-out animation.
        super.finish()
        overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
    }

    private fun startUpdate(manifest: VersionManifest, current: Version) {
        // Without a connection no switch is attempted, and the screen closes before any dialog
        // appears.
        if (!NetworkChecker.isConnected(this)) {
            Toast.makeText(this, "You must be connected to the internet to update versions", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The picked entry's version string is force-unwrapped, so an entry without one throws
        // here.
        val latest = UpdateManager.pickLatestCompatible(current, manifest.versions)
        loadVersion(latest.version!!)
    }

    private fun loadVersion(version: String) {
        Timber.d("Loading version %s", version)
        showProgressDialog()

        App.instance.versionChecker.switchVersion(version)
            .bindToLifecycle(this)
            .subscribe({
                dismissDialog()
                startActivity(DashboardActivity.createIntent(this)
                    .apply { ActivityUtils.clearTask(this) })
                finish()
            }, { handleLoadError(it) })
    }

    private fun handleLoadError(error: Throwable) {
        Timber.e(error)
        dismissDialog()
        Toast.makeText(this, "Unable to update content", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun showProgressDialog() {
        val message = getString(R.string.updating)
        progressDialog = DialogFactory.showLoadingDialog(this, message, false)
    }

    private fun dismissDialog() {
        progressDialog?.dismiss()
    }
}
