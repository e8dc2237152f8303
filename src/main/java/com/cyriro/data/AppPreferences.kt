/*
 * Keeps app-wide flags and values in one private SharedPreferences file. Each getter falls back to
 * false, or to null for the session token, when nothing was stored. Each setter writes through
 * apply(). The two major-version methods build the same key from the parsed version, so a value
 * set by one is read by the other.
 */
package com.cyriro.data

import android.content.Context
import android.content.SharedPreferences
import com.cyriro.update.AppVersion

/**
 * Wraps SharedPreferences for app-wide settings and data.
 */
class AppPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
            "pocketpreppref", Context.MODE_PRIVATE)

    /**
     * Only the parsed major and minor numbers go into the key, so versions that share them share
     * one flag, and a version never marked reads false.
     */
    fun hasAskedAboutMajorVersion(version: String): Boolean {
        val appVersion = AppVersion.parse(version)
        // For major 3 and minor 1 the key ends in "31".
        val key = "has_asked_about_major_version${appVersion.major}${appVersion.minor}"
        return prefs.getBoolean(key, false)
    }

    /**
     * This must build the key exactly as hasAskedAboutMajorVersion does, or the stored flag will
     * never be found.
     */
    fun setHasAskedAboutMajorVersion(version: String, hasAsked: Boolean) {
        val appVersion = AppVersion.parse(version)
        val key = "has_asked_about_major_version${appVersion.major}${appVersion.minor}"
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new value.
        prefs.edit().putBoolean(key, hasAsked).apply()
    }

    var shouldPromptPassFail: Boolean
        get() = prefs.getBoolean("should_prompt_pass_fail", false)
        set(value) = prefs.edit().putBoolean("should_prompt_pass_fail", value).apply()

    /**
     * This flag has no getter in this class; it is only written here.
     */
    fun setShowCreateAccountCard(shouldShow: Boolean) =
            prefs.edit().putBoolean("show_create_account_card", shouldShow).apply()

    var showExamReadinessNewInNav: Boolean
        get() = prefs.getBoolean("show_exam_readiness_new_in_nav", false)
        set(value) {
            prefs.edit().putBoolean("show_exam_readiness_new_in_nav", value).apply()
        }

    var showNewResetSetting: Boolean
        get() = prefs.getBoolean("show_new_reset_setting", false)
        set(value) {
            prefs.edit().putBoolean("show_new_reset_setting", value).apply()
        }

    var showedExamBuilderCard: Boolean
        get() = prefs.getBoolean("showed_exam_builder_card", false)
        set(value) {
            prefs.edit().putBoolean("showed_exam_builder_card", value).apply()
        }

    var showedExamReadinessCard: Boolean
        get() = prefs.getBoolean("showed_exam_readiness_card", false)
        set(value) {
            prefs.edit().putBoolean("showed_exam_readiness_card", value).apply()
        }

    var showPracticeNewInNav: Boolean
        get() = prefs.getBoolean("show_practice_new_in_nav", false)
        set(value) {
            prefs.edit().putBoolean("show_practice_new_in_nav", value).apply()
        }

    var showedQotdDialog: Boolean
        get() = prefs.getBoolean("showed_qotd_dialog", false)
        set(value) {
            prefs.edit().putBoolean("showed_qotd_dialog", value).apply()
        }

    var showedResetProgressCard: Boolean
        get() = prefs.getBoolean("showed_reset_progress_card", false)
        set(value) {
            prefs.edit().putBoolean("showed_reset_progress_card", value).apply()
        }

    var showedTutorCard: Boolean
        get() = prefs.getBoolean("showed_tutor_card", false)
        set(value) {
            prefs.edit().putBoolean("showed_tutor_card", value).apply()
        }

    /**
     * Storing null clears the key, so later reads return null again.
     */
    var sessionToken: String?
        get() = prefs.getString("session_token", null)
        set(value) = prefs.edit().putString("session_token", value).apply()

    /**
     * Reads false until something sets it.
     */
    var isPremium: Boolean
        get() = prefs.getBoolean("is_premium", false)
        set(value) = prefs.edit().putBoolean("is_premium", value).apply()

    var hasSeenOnboarding: Boolean
        get() = prefs.getBoolean("has_seen_onboarding", false)
        set(value) {
            prefs.edit().putBoolean("has_seen_onboarding", value).apply()
        }

    companion object
}
