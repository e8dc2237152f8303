/*
 * Loads the version manifest, then picks a branch by how many versions remain after merging by
 * major. With none it moves on, with one it installs it, and with more it lets the user pick. Both
 * error handlers and the install completion dismiss their dialog and then call moveOn, so a
 * failure still lets the caller's flow continue. Every subscription is bound to the activity's
 * lifecycle.
 */
package com.cyriro.update

import android.app.Dialog
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.loading.LoadingDialog
import com.cyriro.dialog.DialogFactory
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import timber.log.Timber

// UpdateManager's steps that show the version picker and install through a screen.

fun UpdateManager.checkForUpdate(context: BaseActivity, dialog: Dialog?, moveOn: () -> Unit) {
    Timber.d("loading manifest")
    App.instance.versionChecker.loadManifest()
            .bindToLifecycle(context)
            .subscribe(
                    ManifestSuccessHandler(dialog, moveOn, context),
                    ManifestErrorHandler(dialog, moveOn)
            )
}

private class ManifestSuccessHandler(
        private val dialog: Dialog?,
        private val moveOn: () -> Unit,
        private val context: BaseActivity
) : Consumer<VersionManifest> {
    override fun accept(manifest: VersionManifest) {
        dialog?.dismiss()
        // The branch depends on the merged count, while the picker below receives the whole
        // manifest.
        val versions = UpdateManager.mergeByMajor(manifest.versions)

        when {
            // No version to offer, so the flow continues at once.
            versions.isEmpty() -> moveOn()
            versions.size == 1 -> {
                dialog?.dismiss()
                installVersion(context, versions.single(), moveOn)
            }
            else -> {
                dialog?.dismiss()
                // Here moveOn runs only after a version is chosen, once its install completes or
                // fails.
                DialogFactory.showVersionPicker(context, manifest, object : (Version) -> Unit {
                    override fun invoke(version: Version) {
                        installVersion(context, version, moveOn)
                    }
                })
            }
        }
    }
}

private class ManifestErrorHandler(
        private val dialog: Dialog?,
        private val moveOn: () -> Unit
) : Consumer<Throwable> {
    /**
     * A failed manifest load is logged, and the flow continues as if no update were offered.
     */
    override fun accept(e: Throwable) {
        Timber.e(e)
        dialog?.dismiss()
        moveOn()
    }
}

private fun installVersion(context: BaseActivity, version: Version, moveOn: () -> Unit) {
    // The loading dialog is not cancelable and is closed by whichever install handler runs.
    val loadingDialog = DialogFactory.showLoadingDialog(context, "Installing version", false)
    // Both flags are set before switchVersion starts, so they stay set even when the install
    // fails.
    context.currentProfile.setExamVersionsChecked(true)
    App.instance.prefs.setHasAskedAboutMajorVersion(version.version!!, true)
    App.instance.versionChecker.switchVersion(version.version!!)
            .bindToLifecycle(context)
            .subscribe(
                    InstallCompleteAction(loadingDialog, moveOn),
                    InstallErrorHandler(loadingDialog, moveOn)
            )
}

private class InstallCompleteAction(private val loading: LoadingDialog, private val moveOn: () -> Unit) : Action {

    override fun run() {
        loading.dismiss()
        moveOn()
    }
}

private class InstallErrorHandler(private val loading: LoadingDialog, private val moveOn: () -> Unit) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        Timber.e(e)
        loading.dismiss()
        moveOn()
    }
}
