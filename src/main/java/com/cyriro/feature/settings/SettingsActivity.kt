/*
 * Runs the settings screen, where the user views and edits the current profile's exam date, study
 * reminder, question-of-the-day reminder and account, and picks a question-bank version. setupView
 * wires every view once, then refreshDisplayedValues copies profile and user fields into the
 * views. Each edit path saves the change and calls refreshDisplayedValues again, and events and
 * child-activity results do the same. fetchVersionManifest fills the questionsMetadata and
 * versionManifest fields that the version list's click handler reads later. EventBus registration
 * at the end of setupView is paired with unregistering in onDestroy.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import com.cyriro.App
import com.cyriro.clepbiology.R
import com.cyriro.base.BaseActivity
import com.cyriro.cache.AppUser
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.ReminderFrequencies
import com.cyriro.cache.SessionManager
import com.cyriro.cache.QuestionsMetadata
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.NavigationResetEvent
import com.cyriro.event.NavigationSignUpEvent
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.extensions.ActivityUtils
import com.cyriro.extensions.displayName
import com.cyriro.extensions.startActivityWithFadeIn
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.version.RemoteContentUpdateActivity
import com.cyriro.feature.version.VersionAdapter
import com.cyriro.platform.CustomTabsLauncher
import com.cyriro.platform.DateUtils
import com.cyriro.platform.EventBusHelper
import com.cyriro.platform.NetworkChecker
import com.cyriro.platform.NotificationScheduler
import com.cyriro.platform.UserSessionManager
import com.cyriro.dialog.DialogFactory
import com.cyriro.ui.SpacingItemDecoration
import com.cyriro.update.UpdateManager
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_settings.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class SettingsActivity : BaseActivity() {

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }

        /**
         * Built once with the default locale when the class loads and shared by every instance;
         * both formats are used only by refreshDisplayedValues.
         */
        private val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)

        private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    }

    /**
     * Assigned in setupView before the list is configured, so every later use (only
     * updateVersions) runs after setup.
     */
    private lateinit var adapterVersions: VersionAdapter

    /**
     * Null until the flatMap in fetchVersionManifest runs; the click handler and
     * isDifferentFromInstalled read it with !!, relying on the adapter only receiving versions
     * after a successful fetch.
     */
    private var questionsMetadata: QuestionsMetadata? = null

    /**
     * Set in the fetch success callback and read when picking a compatible version and when
     * starting a major install.
     */
    private var versionManifest: VersionManifest? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_settings, container, false)
    }

    /**
     * Order matters: the adapter must exist before the list is configured and before
     * fetchVersionManifest can hand it versions, and EventBus registration comes last.
     */
    override fun setupView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.nav_settings)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.open_source_licenses)
        // Returns true only for the licenses item so the toolbar consumes that click and leaves
        // any other item unhandled.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_open_source_licenses) {
                val dialog = LibsBuilder()
                dialog.withAboutIconShown(true)
                dialog.withAboutDescription("Study Anywhere, Anytime")
                dialog.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                dialog.withAboutVersionShown(true)
                dialog.withActivityColor(com.mikepenz.aboutlibraries.util.Colors(ContextCompat.getColor(this, R.color.background_blue), ContextCompat.getColor(this, R.color.background_blue_darker)))
                // Hands the library the generated string resource fields, from which it reads its
                // library definitions.
                dialog.withFields(R.string::class.java.fields)
                dialog.start(this)
                true
            } else {
                false
            }
        }
        // Tapping the installed version does nothing; a patch update is applied in place,
        // otherwise the latest compatible version from the manifest is offered through a
        // confirmation dialog.
        adapterVersions = VersionAdapter { version ->
            Timber.d("Clicked version %s", version.version)
            if (isDifferentFromInstalled(version)) {
                val isPatch = UpdateManager.isPatchUpdate(questionsMetadata!!.version, version.version!!)
                if (isPatch) {
                    performMinorUpdate(version)
                } else {
                    val manifest = versionManifest!!
                    val latestCompatible = UpdateManager.pickLatestCompatible(version, manifest.versions)
                    confirmMajorInstall(latestCompatible)
                }
            }
        }
        listVersions.layoutManager = LinearLayoutManager(this)
        listVersions.adapter = adapterVersions
        listVersions.addItemDecoration(SpacingItemDecoration(this))
        // Turned off so the list scrolls with the enclosing scrollView instead of on its own.
        listVersions.isNestedScrollingEnabled = false
        // Fills the views synchronously from the profile, then starts the cached-metadata read and
        // the network manifest fetch, which finish later.
        refreshDisplayedValues()
        loadLastVersionCheck()
        fetchVersionManifest()
        // refreshDisplayedValues sets this switch through setCheckedUntriggered instead of
        // isChecked, so only user changes reach this listener and reschedule the reminder.
        switchQotdReminder.setOnCheckedChangeListener { switch, isChecked ->
            NotificationScheduler.setQotdReminderEnabled(currentProfile, isChecked)
            updateQotdTimeVisibility()
        }
        buttonQotdReminder.setOnClickListener {
            // toggle goes through the listener above, so tapping the row and tapping the switch
            // share one save path.
            switchQotdReminder.toggle()
        }
        accountCard.setOnClickListener {
            val intentProfile = ProfileActivity.createIntent(this)
            // Request code 2 is handled in onActivityResult by refreshing the name and rebinding
            // the profile view.
            startActivityForResult(intentProfile, 2)
        }
        buttonStudyReminderFrequency.setOnClickListener {
            val intent = ReminderFrequencyActivity.newIntent(this, currentProfile.studyTimeFrequency)
            // Request code 1 returns the chosen frequency under the "reminder_frequency" extra.
            startActivityForResult(intent, 1)
        }
        buttonStudyNotificationTime.setOnClickListener {
            pickStudyNotificationTime()
        }
        buttonScheduledExamDate.setOnClickListener {
            pickScheduledExamDate()
        }
        buttonQotdNotificationTime.setOnClickListener {
            // The picker saves the time itself; this callback only redraws the screen.
            DialogFactory.showQotdTimePicker(this, currentProfile) {
                refreshDisplayedValues()
            }
        }
        buttonTermsOfService.setOnClickListener { CustomTabsLauncher(this).openTermsOfService() }
        buttonPrivacyPolicy.setOnClickListener { CustomTabsLauncher(this).openPrivacyPolicy() }
        buttonResetProgress.setOnClickListener {
            val b = MaterialDialog.Builder(this)
            b.title("Confirm Reset")
            b.content("Resetting your progress will clear all past exam results, question metrics and user history. Do you want to continue?")
            b.positiveText("Reset My Progress")
            b.negativeText(R.string.cancel)
            b.onPositive(MaterialDialog.SingleButtonCallback { _, _ -> resetProgress() })
            b.show()
        }
        buttonLogout.setOnClickListener {
            val b = MaterialDialog.Builder(this)
            b.title(R.string.logout)
            b.content(R.string.logout_confirmation)
            b.positiveText(R.string.yes)
            b.onPositive(MaterialDialog.SingleButtonCallback { _, _ -> logOut() })
            b.negativeText(R.string.cancel)
            b.show()
        }
        profileView.bindProfile(false, currentUser)
        // The flag is cleared before the tutorial starts, so it shows at most once even if
        // setupView runs again.
        if (prefs.showNewResetSetting) {
            prefs.showNewResetSetting = false
            showResetProgressTutorial()
        }
        EventBusHelper.register(this)
    }

    // Scrolls to the bottom of the settings and highlights the reset progress option
    private fun showResetProgressTutorial() {
        // Posts the event first, then waits 500 ms before scrolling and another 500 ms before
        // drawing the target, so the reset row is on screen where TapTargetView measures it.
        EventBus.getDefault().post(NavigationResetEvent())
        scrollView.postDelayed({
            // Integer.MAX_VALUE is clamped to the scroll range, which scrolls to the bottom
            // whatever the content height.
            scrollView.smoothScrollTo(0, Integer.MAX_VALUE)
            scrollView.postDelayed({
                val target = TapTarget.forView(findViewById<View>(R.id.text_reset_progress), "Reset Progress", "You can now reset your progress")
                target.outerCircleColor(R.color.background_blue)
                target.targetRadius(86)
                TapTargetView.showFor(this, target, TapTargetView.Listener())
            }, 500)
        }, 500)
    }

    /**
     * GONE removes the time row from the layout, rather than leaving a blank gap, while the
     * reminder is off.
     */
    private fun updateQotdTimeVisibility() {
        buttonQotdNotificationTime.visibility = if (switchQotdReminder.isChecked) View.VISIBLE else View.GONE
    }

    /**
     * Recomputes every displayed value from currentProfile and currentUser, so calling it again
     * after any change is harmless and keeps the views in sync.
     */
    private fun refreshDisplayedValues() {
        val examDate = currentProfile.scheduledExamDate
        if (examDate == null) {
            textScheduledExamDate.text = getString(R.string.tap_to_set)
        } else {
            textScheduledExamDate.text = dateFormat.format(examDate)
        }
        showStudyReminderFrequency(currentProfile.studyTimeFrequency)
        val studyTime = DateUtils.toCalendar(currentProfile.studyNotificationTime)
        // Only the time part of the stored value is shown.
        textStudyNotificationTime.text = timeFormat.format(studyTime.time)
        switchQotdReminder.setCheckedUntriggered(currentProfile.isQuestionsOfTheDay)
        val qotdTime = currentProfile.qotdTime
        // A null qotdTime shows "None"; otherwise the value is widened to Long before being turned
        // into a Calendar.
        if (qotdTime == null) {
            textQotdNotificationFrequency.text = "None"
        } else {
            val qotdCalendar = DateUtils.toCalendar(qotdTime.toLong())
            textQotdNotificationFrequency.text = timeFormat.format(qotdCalendar.time)
        }
        updateQotdTimeVisibility()
        updateProfileName()
        // The logout button appears only for users with a login provider other than NONE.
        buttonLogout.visibility = if (currentUser.loginProvider != AppUser.LoginProvider.NONE) View.VISIBLE else View.GONE
    }

    private fun updateProfileName() {
        // Falls back to the account_information string when the user has no display name.
        textProfileName.text = currentUser.displayName ?: resources.getString(R.string.account_information)
    }

    private fun loadLastVersionCheck() {
        // Shows the cached last-check date straight away, before the network fetch below
        // completes.
        QuestionCache.metadataSingle.bindToLifecycle(this).subscribe({ metadata ->
            showLastVersionCheck(metadata)
        }, { e ->
            Timber.e(e)
        })
    }

    private fun fetchVersionManifest() {
        progressVersions.visibility = View.VISIBLE
        // The metadata is read synchronously inside flatMap, so both the manifest and
        // questionsMetadata are set before the subscriber runs.
        val manifestSingle = App.get().versionChecker.loadManifest(true).flatMap { versionManifest ->
            questionsMetadata = QuestionCache.metadataSingle.blockingGet()
            Single.just(versionManifest)
        }
        manifestSingle
                .bindToLifecycle(this)
                .subscribe({ manifest ->
                    versionManifest = manifest
                    progressVersions.visibility = View.GONE
                    val installedVersion = questionsMetadata!!.version
                    val versions = manifest.versions
                    // A null or empty list shows a message and leaves the adapter as it was.
                    if (versions == null || versions.isEmpty()) {
                        textVersions.visibility = View.VISIBLE
                        textVersions.setText(R.string.versions_empty)
                    } else {
                        adapterVersions.updateVersions(installedVersion, versions)
                    }
                    // Stamps the check time on the in-memory metadata object and shows it at once.
                    questionsMetadata!!.lastVersionCheckDate = Date()
                    showLastVersionCheck(questionsMetadata!!)
                }) { e ->
                    Timber.e(e)
                    // On failure the spinner is hidden and an error message replaces the list
                    // text.
                    progressVersions.visibility = View.GONE
                    textVersions.visibility = View.VISIBLE
                    textVersions.setText(R.string.version_load_error)
                }
    }

    private fun logOut() {
        val dialog = DialogFactory.showLoadingDialog(this, getString(R.string.logging_out), false)
        UserSessionManager.logOut()
                .bindToLifecycle(this)
                .subscribe({
                    // The dialog is dismissed in both callbacks, so it never outlives the request.
                    dialog.dismiss()
                    val intentLogin = AuthActivity.createIntent(this, "sign up deferred")
                    // The login intent is passed through ActivityUtils.clearTask before it starts,
                    // and finish() also removes this screen.
                    ActivityUtils.clearTask(intentLogin)
                    startActivity(intentLogin)
                    finish()
                }) { e ->
                    dialog.dismiss()
                    Timber.e(e, "Failed to log out")
                    Snackbar.make(rootView, "Unable to log out", Snackbar.LENGTH_LONG).show()
                }
    }

    private fun pickScheduledExamDate() {
        // Both callbacks redraw the screen, so the display matches the profile whichever way the
        // picker closes.
        DialogFactory.showExamDatePicker(this, supportFragmentManager, currentProfile, { refreshDisplayedValues() }, { refreshDisplayedValues() })
    }

    private fun pickStudyNotificationTime() {
        val time = currentProfile.studyNotificationTime
        val dateInfoStudyTime = DateUtils.toCalendar(time)
        val cal = Calendar.getInstance()
        cal.time = dateInfoStudyTime.time
        // Seeded with the stored hour and minute; false selects the 12-hour picker layout.
        TimePickerDialog(this, { _, hour, minute ->
            val dateInfo = DateUtils.toTimeOfDayMillis(hour, minute)
            currentProfile.studyNotificationTime = dateInfo
            SessionManager.saveUserAppMetadata(currentProfile)
            NotificationScheduler.rescheduleStudyReminder(currentProfile)
            // A frequency of 0 is raised to 1, so picking a time also turns the reminder on.
            // Example: frequency 0, user picks 7:30, the time is saved and rescheduled, then
            // saveStudyReminderFrequency(1) saves and reschedules again.
            if (currentProfile.studyTimeFrequency == 0) {
                saveStudyReminderFrequency(1)
            }
            refreshDisplayedValues()
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show()
    }

    private fun resetProgress() {
        // Checks connectivity first and returns early with a message, so no loading dialog is
        // shown while offline.
        if (!NetworkChecker.isConnected(this)) {
            showSnackbar("You must be connected to the internet to reset progress", Snackbar.LENGTH_LONG)
            return
        }
        val dialog = DialogFactory.showLoadingDialog(this, "Wiping data...", false)
        // The dialog is dismissed on both success and error before a snackbar reports the outcome.
        syncManager.uploadAndSync()
                .bindToLifecycle(this)
                .subscribe({
                    dialog.dismiss()
                    Snackbar.make(rootView, "Progress reset", Snackbar.LENGTH_SHORT).show()
                }) { e ->
                    Timber.e(e)
                    dialog.dismiss()
                    showSnackbar("Unable to reset progress. Please assure you have a working internet connection", Snackbar.LENGTH_LONG)
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes match those passed to startActivityForResult in setupView; any other code
        // or a result other than RESULT_OK is ignored.
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                // data is read with !!, so a RESULT_OK for code 1 needs a result intent; a missing
                // extra yields 0.
                val frequency = data!!.getIntExtra("reminder_frequency", 0)
                saveStudyReminderFrequency(frequency)
                refreshDisplayedValues()
            }
            2 -> if (resultCode == Activity.RESULT_OK) {
                updateProfileName()
                refreshDisplayedValues()
                profileView.bindProfile(true, currentUser)
            }
        }
    }

    override fun onDestroy() {
        // Undoes the registration made at the end of setupView so the bus no longer delivers
        // events to this destroyed screen.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Suppress("UNUSED")
    @Subscribe
    fun onEvent(event: AccountChangedEvent) {
        refreshDisplayedValues()
    }

    @Suppress("UNUSED")
    @Subscribe
    fun onEvent(event: NavigationSignUpEvent) {
        refreshDisplayedValues()
    }

    /**
     * The field is set before saving and rescheduling, so both see the new frequency.
     */
    private fun saveStudyReminderFrequency(frequency: Int) {
        currentProfile.studyTimeFrequency = frequency
        SessionManager.saveUserAppMetadata(currentProfile)
        NotificationScheduler.rescheduleStudyReminder(currentProfile)
    }

    private fun showStudyReminderFrequency(frequency: Int) {
        val text = ReminderFrequencies.getFrequencyLabel(this, frequency)
        textStudyReminderFrequency.text = text
    }

    /**
     * On success the manifest is fetched again so the list and last-check date reflect the newly
     * selected version.
     */
    private fun performMinorUpdate(version: Version) {
        val dialog = DialogFactory.showLoadingDialog(this, getString(R.string.updating), false)
        val versionChecker = App.get().versionChecker
        versionChecker.selectVersion(version.version!!)
                .bindToLifecycle(this)
                .subscribe({
                    dialog.dismiss()
                    Snackbar.make(rootView, "Updated version", Snackbar.LENGTH_SHORT).show()
                    fetchVersionManifest()
                }) { e ->
                    Timber.e(e)
                    dialog.dismiss()
                    Snackbar.make(rootView, "Unable to perform minor update", Snackbar.LENGTH_SHORT).show()
                }
    }

    /**
     * Only the positive button starts RemoteContentUpdateActivity, passing the full manifest and
     * the chosen version; cancel just closes the dialog.
     */
    private fun confirmMajorInstall(version: Version) {
        val b = MaterialDialog.Builder(this)
        b.title("Confirm Installation")
        b.content("Installing a new version overwrites previous exam history. Do you want to continue?")
        b.positiveText(R.string.update_positive)
        b.onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
            val activity = this@SettingsActivity
            val manifest = versionManifest!!
            val intent = RemoteContentUpdateActivity.createIntent(activity, manifest, version)
            this@SettingsActivity.startActivityWithFadeIn(intent)
        })
        b.negativeText(R.string.cancel)
        b.show()
    }

    /**
     * last_checked is a format string whose single placeholder is filled with the never string or
     * the formatted check date.
     */
    private fun showLastVersionCheck(metadata: QuestionsMetadata) {
        val date = metadata.lastVersionCheckDate
        val text = if (date == null) {
            String.format(getString(R.string.last_checked), getString(R.string.never))
        } else {
            String.format(getString(R.string.last_checked), DateUtils.dateTimeFormat().format(date))
        }
        textLastVersionCheck.text = text
    }

    /**
     * Compares version identifiers by equality; equal identifiers return false, which makes a tap
     * on the installed version a no-op.
     */
    private fun isDifferentFromInstalled(version: Version): Boolean {
        return version.version != questionsMetadata!!.version
    }
}
