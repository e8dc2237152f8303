/*
 * Builds and shows the dialogs that several screens share, some of which edit the user's profile.
 * The exam date and reminder time pickers write the chosen value into the given UserAppMetadata,
 * save it through SessionManager, then run the caller's callback. The time picker also reschedules
 * the question of the day reminder when that feature is on. Date picking goes through a retained
 * DatePickerFragment so the dialog survives recreation; the other dialogs are shown directly.
 */
package com.cyriro.dialog

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.cache.SessionManager
import com.cyriro.cache.UserAppMetadata
import com.cyriro.clepbiology.R
import com.cyriro.loading.LoadingDialog
import com.cyriro.platform.DateUtils
import com.cyriro.platform.NotificationScheduler
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import java.util.Calendar

/**
 * The dialogs that several screens show.
 */
object DialogFactory {

    /**
     * Shows the dialog before returning it, so the caller keeps it only to dismiss it later.
     */
    fun showLoadingDialog(context: Context, message: String = context.getString(R.string.loading),
                          cancelable: Boolean = true): LoadingDialog {
        val dialog = LoadingDialog.Builder(context).setMessage(message).setCancelable(cancelable).build()
        dialog.show()
        return dialog
    }

    /**
     * Picks the date of the user's exam, or clears it; [onSet] / [onClear] run after the profile is saved.
     */
    fun showExamDatePicker(activity: Activity, fragmentManager: FragmentManager, profile: UserAppMetadata,
                           onSet: () -> Unit, onClear: () -> Unit) {
        // The picker opens on the saved exam date, or on the current date when none is set.
        val calendar = Calendar.getInstance()
        profile.scheduledExamDate?.let { calendar.time = it }
        showDatePickerDialog(fragmentManager, calendar, {
            // Clearing removes the date and saves the profile before onClear runs.
            profile.scheduledExamDate = null
            SessionManager.saveUserAppMetadata(profile)
            onClear()
        }) { year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            // calendar.set above changed only the year, month and day, so the time of day is kept;
            // month is zero-based, as the picker reports it.
            profile.scheduledExamDate = calendar.time
            SessionManager.saveUserAppMetadata(profile)
            onSet()
        }
    }

    /**
     * Passing onClear adds a Clear button to the dialog; without it no such button appears.
     */
    fun showDatePickerDialog(fragmentManager: FragmentManager, calendar: Calendar, onClear: (() -> Unit)? = null,
                             onDateSet: (year: Int, month: Int, dayOfMonth: Int) -> Unit) {
        // The callbacks go into fields, which a Bundle could not carry. They survive activity
        // recreation through retainInstance, but a fragment rebuilt after process death has none.
        val fragment = DatePickerFragment()
        fragment.calendar = calendar
        fragment.onDateSet = onDateSet
        fragment.onClear = onClear
        fragment.show(fragmentManager, "date_picker")
    }

    /**
     * Picks the time of day of the question of the day reminder, saves it and reschedules the reminder.
     */
    fun showQotdTimePicker(activity: Activity, profile: UserAppMetadata, onSet: () -> Unit) {
        // qotdTime holds the value of DateUtils.toTimeOfDayMillis as an Int; the picker starts
        // from it, or from studyNotificationTime when it is null.
        val calendar = DateUtils.toCalendar(profile.qotdTime?.toLong() ?: profile.studyNotificationTime)
        // false selects the 12-hour clock; the callback's hour is 0 to 23 either way.
        TimePickerDialog(activity, { _, hour, minute ->
            profile.qotdTime = DateUtils.toTimeOfDayMillis(hour, minute).toInt()
            SessionManager.saveUserAppMetadata(profile)
            // The profile is saved either way; the reminder is rescheduled only while question of
            // the day is on.
            if (profile.isQuestionsOfTheDay) {
                NotificationScheduler.scheduleQotdReminder(profile, 0)
            }
            onSet()
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
    }

    /**
     * Runs [onEnabled] when the app may show notifications, else asks the user to allow them in the system settings.
     */
    fun showNotificationsPrompt(activity: Activity, profile: UserAppMetadata, onEnabled: () -> Unit) {
        // When notifications are already allowed, onEnabled runs at once and no dialog shows.
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            onEnabled()
            return
        }
        // On this path onEnabled is never run, even if the user turns notifications on in
        // settings.
        MaterialDialog.Builder(activity)
                .title(R.string.notifications_disabled_title)
                .content(R.string.notifications_disabled_message)
                .positiveText(R.string.open_settings)
                .negativeText(R.string.cancel)
                .onPositive { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))
                }
                .show()
    }

    /**
     * Lists the content versions of [manifest]; [onPicked] gets the one the user picks.
     */
    fun showVersionPicker(context: Context, manifest: VersionManifest, onPicked: (Version) -> Unit) {
        val versions = manifest.versions.orEmpty()
        // A manifest with no version list gives an empty list. Each row shows the version's name,
        // or its version when the name is null, and position indexes the same list.
        MaterialDialog.Builder(context)
                .title(R.string.choose_version)
                .items(versions.map { it.name ?: it.version })
                .itemsCallback { _, _, position, _ -> onPicked(versions[position]) }
                .show()
    }

    class DatePickerFragment : DialogFragment() {
        /**
         * Starts at the current time until showDatePickerDialog replaces it; a fragment rebuilt
         * after process death keeps this default.
         */
        var calendar: Calendar = Calendar.getInstance()
        var onDateSet: ((Int, Int, Int) -> Unit)? = null
        var onClear: (() -> Unit)? = null

        // Kept with its callbacks and calendar when the activity is recreated
        init {
            retainInstance = true
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Picking a date only forwards it to onDateSet, which does any saving.
            val dialog = DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
                onDateSet?.invoke(year, month, dayOfMonth)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            // The neutral button exists only when onClear was supplied; tapping it runs clear and
            // closes the dialog.
            onClear?.let { clear -> dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear)) { _, _ -> clear() } }
            return dialog
        }
    }
}
