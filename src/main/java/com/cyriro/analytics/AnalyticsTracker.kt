/*
 * Records user actions through two channels: hits built and sent to the analytics tracker by
 * sendEvent, and named events, sometimes with an attribute map, passed to SupportManager.logEvent.
 * Every sendEvent hit follows one path: set category, action and label, tag it with the premium
 * tier read at that moment, let an optional block amend it, then send it. Hits go out only after
 * initialize has created the tracker, while SupportManager events do not depend on it. Methods
 * that take an UpgradeMode or a boolean source flag pick the category or label from that value.
 */
package com.cyriro.analytics

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.feature.onboarding.TimeOfDay
import com.cyriro.feature.upgrade.PaymentPath
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.platform.PremiumManager
import com.cyriro.platform.SupportManager
import java.util.Date

object AnalyticsTracker {
    /**
     * Stays null until initialize runs, and sendEvent's safe call drops every hit while it is
     * null; each later initialize replaces it with a new tracker.
     */
    private var tracker: Tracker? = null

    /**
     * Runs once per hit, so a change in PremiumManager.status shows up in the next event. ULTIMATE
     * and SUBSCRIPTION share "premium", and any status other than the three named falls to
     * "non-premium".
     */
    private fun tierLabel(): String {
        return when (PremiumManager.status) {
            PremiumStatus.CLASSIC -> "classic"
            PremiumStatus.ULTIMATE, PremiumStatus.SUBSCRIPTION -> "premium"
            else -> "non-premium"
        }
    }
    fun trackExamSubmission() {
        this.sendEvent("exam", "submission", "practice")
    }
    fun trackTutorFormSubmitted() {
        SupportManager.logEvent("Submitted Tutor Form")
    }
    fun trackTutorListViewed() {
        SupportManager.logEvent("Viewed Tutor List")
    }
    fun trackUpgradeBridge() {
        this.sendEvent("IAP", "Upgrade", "Bridge")
    }
    fun trackUpgradeDowngradeFlow() {
        this.sendEvent("IAP", "Upgrade", "Downgrade Flow")
    }
    fun trackViewPremium() {
        this.sendEvent("Settings", "View Premium")
    }
    /**
     * A null category, action or label is left unset rather than set to an empty value; for
     * example sendEvent("Settings", "View Premium") builds a hit with no label. The block runs
     * after the tier dimension is set, so it can add fields or overwrite them before build.
     */
    private fun sendEvent(category: String?, action: String?, label: String? = null, block: ((HitBuilders.EventBuilder) -> Unit)? = null) {
        val event = HitBuilders.EventBuilder().apply {
            category?.let { this.setCategory(it) }
            action?.let { this.setAction(it) }
            label?.let { this.setLabel(it) }
            // custom dimension 1 carries the user's premium tier
            setCustomDimension(1, tierLabel())
        }
        block?.invoke(event)
        this.tracker?.send(event.build())
    }
    /**
     * Builds the tracker from the R.xml.global_tracker configuration. The screen name is applied
     * only when non-null, and advertising ID collection is switched on. It must run before any
     * sendEvent-based method if those hits are to be sent.
     */
    fun initialize(context: Context, screenName: String?) {
        this.tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker).apply {
            screenName?.let { this.setScreenName(it) }
            this.enableAdvertisingIdCollection(true)
        }
    }
    /**
     * The category comes from sourceScreen, so the same email action is grouped under onboarding
     * or login depending on where it started.
     */
    fun trackEmailAuth(fromOnboarding: Boolean) {
        this.sendEvent(sourceScreen(fromOnboarding), "Email")
    }
    fun trackDashboardViewed() {
        SupportManager.logEvent("Viewed Dashboard")
    }
    fun trackTwitterAuth(fromOnboarding: Boolean) {
        sendEvent(sourceScreen(fromOnboarding), "Twitter")
    }
    fun trackExamHistoryViewed() {
        SupportManager.logEvent("Viewed Exam History")
    }
    fun trackExamReadinessViewed() {
        SupportManager.logEvent("Viewed Exam Readiness")
    }
    fun trackExplorePremium() {
        this.sendEvent("Onboarding Flow", "Explore Premium")
    }
    fun trackExitSurveyFailed() {
        this.sendEvent("Exit Survey", "Failed", "Failed")
    }
    fun trackExitSurveyFeedbackPassed() {
        this.sendEvent("Exit Survey", "Feedback", "Passed")
    }
    fun trackFirstNameOnboarding() {
        this.sendEvent("Onboarding Flow", "First Name")
    }
    fun trackForgotPassword() {
        this.sendEvent("Login Screen", "Forgot Password")
    }
    fun trackGetStarted() {
        this.sendEvent("Onboarding Flow", "Get Started")
    }
    fun trackHelpfulInfoFailed() {
        this.sendEvent("Exit Survey", "Helpful Info", "Failed")
    }
    fun trackHelpfulInfoViewed() {
        SupportManager.logEvent("Viewed Helpful Info")
    }
    fun trackNotSureExitSurvey() {
        this.sendEvent("Exit Survey", "Not Sure", "practice")
    }
    fun trackNotificationsEnabled() {
        this.sendEvent("Onboarding Flow", "Notifications", "Enabled")
    }
    fun trackLogIn() {
        this.sendEvent("Onboarding Flow", "Log In")
    }
    fun trackExitSurveyPassed() {
        this.sendEvent("Exit Survey", "Passed", "Passed")
    }
    /**
     * Reported on both channels: a tracker hit and a SupportManager event.
     */
    fun trackQotdAttempt() {
        this.sendEvent("question", "attempt", "qotd")
        SupportManager.logEvent("Attempted QOTD")
    }
    fun trackQotdHistoryViewed() {
        SupportManager.logEvent("Viewed QOTD History")
    }
    fun trackExamDateSet() {
        SupportManager.logEvent("Set Exam Date")
    }
    fun trackSkipChoosePath() {
        this.sendEvent("Onboarding Flow", "Skip Screen", "Choose Your Path")
    }
    fun trackSkipCurrentPlan() {
        this.sendEvent("Onboarding Flow", "Skip Screen", "Current Plan")
    }
    fun trackSkipFirstName() {
        this.sendEvent("Onboarding Flow", "Skip Screen", "First Name")
    }
    fun trackSkipNotifications() {
        this.sendEvent("Onboarding Flow", "Notifications", "Skip")
    }
    fun trackSkipStudyPreference() {
        this.sendEvent("Onboarding Flow", "Skip Screen", "Study Preference")
    }
    /**
     * The category follows upgradeFlowName and the label follows the mode: ONBOARDING gives
     * "Choose Your Path" and UPGRADE gives "Free".
     */
    fun trackUpgradeContinueFree(upgradeMode: UpgradeMode) {
        val action = "Continue With Free"
        when(upgradeMode) {
            UpgradeMode.ONBOARDING -> sendEvent(upgradeFlowName(upgradeMode), action, "Choose Your Path")
            UpgradeMode.UPGRADE -> sendEvent(upgradeFlowName(upgradeMode), action, "Free")
        }
    }
    fun trackFacebookAuth(fromOnboarding: Boolean) {
        this.sendEvent(sourceScreen(fromOnboarding), "Facebook")
    }
    fun trackExitSurveyContact() {
        this.sendEvent("Exit Survey", "Contact", "Failed")
    }
    /**
     * Category and label both change with the mode, so the two screens report under separate
     * categories.
     */
    fun trackPassGuaranteeViewed(upgradeMode: UpgradeMode) {
        when(upgradeMode) {
            UpgradeMode.ONBOARDING -> this.sendEvent("Onboarding Flow", "View Pass Guarantee", "Onboarding")
            UpgradeMode.UPGRADE -> this.sendEvent("IAP", "View Pass Guarantee", "Upgrade Screen")
        }
    }
    fun trackAnonymousOnboarding() {
        this.sendEvent("Onboarding Flow", "Anonymous")
    }
    /**
     * Any TimeOfDay other than MORNING or AFTERNOON is reported as "Evening".
     */
    fun trackStudyPreference(studyTime: TimeOfDay) {
        val label = when (studyTime){
            TimeOfDay.MORNING -> "Morning"
            TimeOfDay.AFTERNOON -> "Afternoon"
            else -> "Evening"
        }
        this.sendEvent("Onboarding Flow", "Set Study Preference", label)
    }
    fun trackContinueWithFreeCurrentPlan() {
        this.sendEvent("Onboarding Flow", "Continue With Free", "Current Plan")
    }
    /**
     * Shared category lookup for upgrade events: ONBOARDING maps to "Onboarding Flow" and UPGRADE
     * maps to "IAP".
     */
    fun upgradeFlowName(upgradeMode: UpgradeMode) = when(upgradeMode) {
        UpgradeMode.ONBOARDING -> "Onboarding Flow"
        UpgradeMode.UPGRADE -> "IAP"
    }
    /**
     * Any status other than CLASSIC, SUBSCRIPTION included, gets the label "Ultimate". The
     * category per mode matches what upgradeFlowName returns.
     */
    fun trackUpgradePurchase(upgradeMode: UpgradeMode, status: PremiumStatus) {
        val action = "Upgrade"
        val label = when(status) {
            PremiumStatus.CLASSIC -> "Classic"
            else -> "Ultimate"
        }
        when(upgradeMode) {
            UpgradeMode.ONBOARDING -> sendEvent("Onboarding Flow", action, label)
            UpgradeMode.UPGRADE -> sendEvent("IAP",action, label)
        }
    }
    /**
     * Classic and Free map directly, and any other PaymentPath is reported as "Ultimate".
     */
    fun trackAccountStatus(premiumPath: PaymentPath) {
        val label = when(premiumPath) {
            PaymentPath.Classic -> "Classic"
            PaymentPath.Free -> "Free"
            else -> "Ultimate"
        }
        sendEvent("Settings", "Account Status", label)
    }
    /**
     * linkedMapOf keeps the attributes in insertion order. The Date is the time of the call, and
     * the email may be null.
     */
    fun trackAccountCreated(email: String?, isFacebook: Boolean, isTwitter: Boolean) {
        SupportManager.logEvent("Created Account", linkedMapOf(
            "Date" to Date(),
            "Email" to email,
            "Is Facebook" to isFacebook,
            "Is Twitter" to isTwitter
        ))
    }
    fun trackSignUpEmailSource(fromSettings: Boolean) {
        sendEvent("Sign Up Screen", "Email", if(fromSettings) "Settings" else "Onboarding")
    }
    fun trackCrossSell(bundleIdentifier: String) {
        this.sendEvent("Exit Survey", "Cross-Sell", bundleIdentifier)
    }
    /**
     * Both values are joined into one label, so serial "Q1" with answer "B" gives "questionSerial:
     * Q1, answerText: B".
     */
    fun trackUnknownAnswerChoice(questionSerial: String, answerText: String) {
        val label = "questionSerial: $questionSerial, answerText: $answerText"
        this.sendEvent("exam", "submission - Unknown Answer Choice", label)
    }

    /**
     * Only CLASSIC gives "Purchased Classic", and every other status is logged as "Purchased
     * Ultimate".
     */
    fun trackPurchase(premiumStatus: PremiumStatus) {
        val event = if(premiumStatus == PremiumStatus.CLASSIC) "Purchased Classic" else "Purchased Ultimate"
        SupportManager.logEvent(event)
    }

    fun trackUpgradeScreenSeen(viewedFree: Boolean, viewedClassic: Boolean, viewedUltimate: Boolean) {
        SupportManager.logEvent("Upgrade Screen Seen", mapOf(
            "Viewed free" to viewedFree,
            "Viewed classic" to viewedClassic,
            "Viewed ultimate" to viewedUltimate
        ))
    }

    /**
     * Category for the email, Facebook and Twitter auth events: true gives "Onboarding Flow" and
     * false gives "Login Screen".
     */
    private fun sourceScreen(fromOnboarding: Boolean): String {
        return if(fromOnboarding) "Onboarding Flow" else "Login Screen"
    }
}
