/*
 * Shows a loading dialog while it prepares an exam, then hands the created exam to ExamActivity
 * and closes itself. setupView starts a chain of lifecycle-bound async steps. When online, a
 * remote version check runs first, and either outcome moves on to loading question metadata. Exam
 * and display configs then come from intent extras or defaults, free users are checked against
 * answered questions and may see an upgrade prompt, and ExamRepository builds the exam. The
 * loading dialog is shared state: its dismiss listener finishes the activity, so the upgrade flow
 * detaches that listener before closing it.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.billing.PremiumStatus
import com.cyriro.cache.ExamRepository
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.QuestionsMetadata
import com.cyriro.cache.SessionManager
import com.cyriro.cache.SyncManager
import com.cyriro.clepbiology.R
import com.cyriro.exam.ExamConfig
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.loading.LoadingDialog
import com.cyriro.model.ExamWithQuestions
import com.cyriro.dialog.DialogFactory
import com.cyriro.platform.PremiumManager
import com.cyriro.platform.NetworkChecker
import timber.log.Timber

/**
1. Loads [QuestionsMetadata]
2. Resolves [ExamConfig]
3. Checks account access (uses [loadingDialog])
    - If free user, checks if they have answered all free questions
4. Creates exam ([ExamRepository])
5. Starts [ExamActivity]
 */


class LoadExamActivity : BaseActivity() {
    /**
     * With the bare builder no extras are set, so resolveExamConfig falls back to defaults and
     * isRetaking reads as false.
     */
    companion object Launcher {
        fun createIntent(context: Context): Intent {
            return Intent(context, LoadExamActivity::class.java)
        }

        fun createIntent(context: Context, examConfig: ExamConfig, displayConfig: ExamDisplayConfig): Intent {
            val intent = Intent(context, LoadExamActivity::class.java)
            intent.putExtra(Extras.EXAM_CONFIG, examConfig)
            intent.putExtra(Extras.DISPLAY_CONFIG, displayConfig)
            return intent
        }

        /**
         * The nullable retaking flag is stored as an extra and read back in setupView with false
         * as the default.
         */
        fun createIntent(context: Context, examConfig: ExamConfig, displayConfig: ExamDisplayConfig, retaking: Boolean?): Intent {
            val intent = Intent(context, LoadExamActivity::class.java)
            intent.putExtra(Extras.EXAM_CONFIG, examConfig)
            intent.putExtra(Extras.DISPLAY_CONFIG, displayConfig)
            intent.putExtra(Extras.RETAKING, retaking)
            return intent
        }
    }

    /**
     * Null while the upgrade prompt is showing; showLoadingDialog replaces it with a fresh dialog.
     */
    private var loadingDialog: LoadingDialog? = null
    private var isRetaking: Boolean = false

    /**
     * Keys shared by the createIntent writers and the readers in setupView and resolveExamConfig.
     */
    private object Extras {
        val DISPLAY_CONFIG = "display_config"
        val EXAM_CONFIG = "exam_config"
        val RETAKING = "retaking"
    }

    /**
     * Closes the loading dialog so it does not outlive the activity, then applies the do_nothing
     * enter and fade_out exit transitions.
     */
    override fun finish() {
        loadingDialog?.dismiss()
        super.finish()
        overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_load_exam, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        Timber.d("Loading exam")

        // Read once here and passed through unchanged to ExamActivity in startExam.
        isRetaking = intent.getBooleanExtra(Extras.RETAKING, false)

        // Clears the first-launch flag and persists the profile, so this only saves when the flag
        // was still set.
        currentProfile.run {
            if (isShouldShowFirstLaunchMessage) {
                setShouldShowFirstLaunchMessage(false)
                SessionManager.saveUserAppMetadata(this)
            }
        }

        // A tap on the root view behaves like the back button.
        rootView.setOnClickListener { onBackPressed() }

        // Shown before any async work, so if the user dismisses it the activity finishes through
        // the dialog's dismiss listener.
        showLoadingDialog()

        if (NetworkChecker.isConnected(this)) {
            // check the remote version first; loading continues whether or not it succeeds
            checkRemoteVersion()
        } else {
            loadAccountState()
        }
    }

    private fun checkRemoteVersion() {
        syncManager
            .checkRemoteVersion()
            .bindToLifecycle(this)
            .subscribe(
                {
                    loadAccountState()
                },
                {
                    // The failure is logged and then handled exactly like success, so a failed
                    // version check never blocks the exam.
                    Timber.e(it)
                    Timber.log(1337, it, "Unable to check version")
                    loadAccountState()
                }
            )
    }

    private fun loadAccountState() {
        // A metadata load failure ends the activity through the same error path as a failed exam
        // creation.
        QuestionCache.metadataSingle
            .bindToLifecycle(this)
            .subscribe({ metadata ->
                resolveExamConfig(metadata)
            }, {
                showCreateError(it)
            })
    }

    private fun showLoadingDialog() {
        // On both calling paths loadingDialog is already null at this point: first setup, and
        // after showUpgradeDialog has cleared it.
        loadingDialog?.dismiss()

        loadingDialog = DialogFactory.showLoadingDialog(this, getString(R.string.loading_exam))
        loadingDialog?.setOnDismissListener { finish() }
    }

    private fun showUpgradeDialog(metadata: QuestionsMetadata, examConfig: ExamConfig, displayConfig: ExamDisplayConfig) {
        val numberOfQuestions = metadata.numberOfQuestions

        val message = String.format(
                App.instance.getString(R.string.time_to_upgrade_message), numberOfQuestions)

        // The listener is removed first so that closing the loading dialog does not finish the
        // activity while the prompt is up.
        loadingDialog?.setOnDismissListener(null)
        loadingDialog?.dismiss()
        loadingDialog = null

        // The dismiss listener also runs after onPositive, so this flag separates the upgrade
        // choice from every other way of closing.
        var upgradeClicked = false
        MaterialDialog.Builder(this).apply {
            title(getString(R.string.time_to_upgrade))
            content(message)
            positiveText(R.string.upgrade_account)
            negativeText(R.string.not_now)
            onPositive { _, _ ->
                upgradeClicked = true
                startActivity(PremiumManager.createUpgradeIntent(this@LoadExamActivity, currentProfile))
                finish()
            }
            // Not now, back or an outside tap all end here: the loading dialog reopens and the
            // exam is still created, so declining does not stop the exam.
            dismissListener {
                if (!upgradeClicked) {
                    showLoadingDialog()
                    loadExamWithQuestions(examConfig, displayConfig)
                }
            }
        }.show()
    }

    private fun checkFreeExamAccess(metadata: QuestionsMetadata, examConfig: ExamConfig, displayConfig: ExamDisplayConfig) {
        // Emits whether all counted questions are answered; true leads to the upgrade prompt, and
        // an error is treated like false.
        QuestionMetricCache.isAllAnswered(true, false, false)
            .bindToLifecycle(this)
            .subscribe({
                if (it) showUpgradeDialog(metadata, examConfig, displayConfig)
                else loadExamWithQuestions(examConfig, displayConfig)
            }, {
                loadExamWithQuestions(examConfig, displayConfig)
            })
    }

    private fun loadExamWithQuestions(examConfig: ExamConfig, displayConfig: ExamDisplayConfig) {
        // After creation the exam's showTimer is overwritten from the display config, so the
        // display choice wins over the repository's value.
        ExamRepository.createExam(examConfig, PremiumManager.premiumStatus())
            .bindToLifecycle(this)
            .subscribe({ examWithQuestions ->
                examWithQuestions.exam.showTimer = displayConfig.showTimer
                startExam(examWithQuestions, displayConfig)
            }, {
                showCreateError(it)
            })
    }

    private fun showCreateError(it: Throwable) {
        Timber.e(it)
        Timber.log(1337, it, "Unable to create exam")
        Toast.makeText(this, "Unable to create exam. You should consider restarting or reinstalling the app", Toast.LENGTH_LONG).show()
        finish()
    }

    private fun resolveExamConfig(metadata: QuestionsMetadata) {
        // When extras are missing, the exam config falls back to ExamConfig.createDefault and the
        // display config to ExamDisplayConfig.create(0, true).
        val examConfig: ExamConfig = intent.getParcelableExtra(LoadExamActivity.Extras.EXAM_CONFIG) ?: ExamConfig.createDefault()
        val displayConfig: ExamDisplayConfig = intent.getParcelableExtra(LoadExamActivity.Extras.DISPLAY_CONFIG) ?: ExamDisplayConfig.create(0, true)

        // Only the FREE status triggers the answered-questions check; any other status goes
        // straight to exam creation.
        if (PremiumManager.premiumStatus() == PremiumStatus.FREE) {
            checkFreeExamAccess(metadata, examConfig, displayConfig)
        } else {
            loadExamWithQuestions(examConfig, displayConfig)
        }
    }

    private fun startExam(examWithQuestions: ExamWithQuestions, displayConfig: ExamDisplayConfig) {
        val intent = ExamActivity.createIntent(this, examWithQuestions.exam,
                examWithQuestions.questions, displayConfig, isRetaking)
        startActivity(intent)
        // Finishing removes this screen from the back stack and dismisses the loading dialog
        // through finish.
        finish()
    }
}
