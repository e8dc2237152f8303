/*
 * Connects the signed-in user to the Intercom support SDK. initialize runs first: it sets up the
 * SDK and registers this object as the unread-count listener, and each count change is then
 * reposted on the app event bus. registerUser builds a snapshot of the user's progress, purchases
 * and notification settings from the local caches and attaches it to an Intercom identity. The
 * remaining methods pass straight through to the messenger UI, event logging and logout.
 */
package com.cyriro.platform

import android.app.Application
import android.os.Handler
import com.cyriro.App
import com.cyriro.cache.AnswerRecordRepository
import com.cyriro.cache.ExamRepository
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager
import com.cyriro.cache.AppUser
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.event.UnreadCountEvent
import com.cyriro.extensions.withDateAttribute
import com.cyriro.job.ScheduledNotificationJob
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UnreadConversationCountListener
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.reactivex.Completable
import java.util.HashSet

object SupportManager : UnreadConversationCountListener {

    /**
     * Returns null when either the session user or its app metadata is missing, so callers treat
     * null as nothing to register. Each cache read below blocks the calling thread until its
     * source emits.
     */
    private fun buildUserAttributes(): UserAttributes? {
        val user = SessionManager.restoreCurrentUser()
        val userAppMetadata = SessionManager.getUserAppMetadata()

        return if (user != null && userAppMetadata != null) {
            val examsTaken = ExamRepository.loadCachedExams().blockingGet().size

            val allAnswers = AnswerRecordRepository.loadLocalRecords().blockingGet()
            val set = HashSet<String>()
            // HashSet.add returns false for a serial already seen, so the filter keeps one record
            // per question: serials A, A, B give a count of 2.
            val questionsAttempted = allAnswers.filter { set.add(it.questionSerial) }

            val metadata = QuestionCache.metadataSingle.blockingGet()
            val totalFlags: Int = FlaggedQuestions.countFlagged()
            // The first and last entries after sorting with SubjectComparator are reported as the
            // best and weakest subject; with no subjects both names are blank.
            val accuracies = QuestionMetricCache.getSubjects().blockingGet().sortedWith(SubjectComparator(false))
            val bestSubjectName: String = accuracies.firstOrNull()?.knowledgeArea.orEmpty()
            val worstSubjectName: String = accuracies.lastOrNull()?.knowledgeArea.orEmpty()

            val scheduledExamDate = userAppMetadata.scheduledExamDate
            // Premium is true for any status other than FREE, and Study Notifications is true for
            // any frequency other than FREQUENCY_NONE.
            UserAttributes.Builder()
                    .withName(user.firstName)
                    .withSignedUpAt(user.createdAt)
                    .withCustomAttribute("Exams Taken", examsTaken)
                    .withCustomAttribute("Questions Attempted", questionsAttempted.size)
                    .withDateAttribute("Exam Date_at", scheduledExamDate)
                    .withCustomAttribute("Exam Version", metadata.version)
                    .withCustomAttribute("Premium", PremiumManager.status != PremiumStatus.FREE)
                    .withCustomAttribute("All Free Attempted", userAppMetadata.isExperiencedAllFreeQuestions)
                    .withCustomAttribute("Total QOTD Attempted", userAppMetadata.attemptedQotDAnswers)
                    .withCustomAttribute("Progress Resets", userAppMetadata.progressResets)
                    .withCustomAttribute("Best Subject", bestSubjectName)
                    .withCustomAttribute("Weakest Subject", worstSubjectName)
                    .withCustomAttribute("App ID", App.instance.syncManager.appId)
                    .withCustomAttribute("App Name", App.instance.getString(R.string.app_name))
                    .withCustomAttribute("Total Flags", totalFlags)
                    .withDateAttribute("Signed Up_at", user.signedUpDate)
                    .withDateAttribute("Purchased_at", userAppMetadata.premiumPurchaseDate)
                    .withCustomAttribute("Purchased Classic", userAppMetadata.isDidPurchaseClassic)
                    .withCustomAttribute("Purchased Ultimate", userAppMetadata.premiumPurchaseDate != null)
                    .withCustomAttribute("Study Preference", userAppMetadata.studyTimePreference)
                    .withCustomAttribute("Study Notifications", userAppMetadata.studyTimeFrequency != ScheduledNotificationJob.FREQUENCY_NONE)
                    .withCustomAttribute("QOTD Notifications", userAppMetadata.isQuestionsOfTheDay)
                    .apply {
                        userAppMetadata.premiumPurchaseDate?.let {
                            withDateAttribute("Premium Purchase Date_at", it)
                        }
                        withCustomAttribute("Purchased Bridge", userAppMetadata.bridgePurchaseDate != null)

                        // Classic days left and expiration are sent only for users with a classic
                        // purchase and no premium purchase date.
                        if (userAppMetadata.classicPurchaseDate != null && userAppMetadata.premiumPurchaseDate == null) {
                            val expDate = userAppMetadata.licenseExpirationDate
                            val daysLeft = DateUtils.daysLeft(expDate = expDate)
                            withCustomAttribute("Classic - Days Left", daysLeft)
                                    .withDateAttribute("Classic Expiration_at", expDate)
                        }
                    }
                    .build()
        } else {
            null
        }
    }

    fun showMessageComposer() {
        Intercom.client().displayMessageComposer()
    }

    fun getUnreadCount(): Int = Intercom.client().unreadConversationCount

    fun logout() {
        Intercom.client().logout()
    }

    /**
     * The body is deferred until subscription, so the blocking attribute build runs on whichever
     * thread subscribes, and a throw there becomes the Completable's error. The Intercom id joins
     * the Parse object id and app id with a hyphen, so ids abc and 7 give abc-7. Email is attached
     * only for email logins. The Completable still completes when there is no user or no
     * attributes, without registering anyone.
     */
    fun registerUser(): Completable = Completable.defer {
        val user = SessionManager.restoreCurrentUser()
        val attributes = buildUserAttributes()

        if (user != null && attributes != null) {
            val appId = App.instance.syncManager.appId
            val userId = "${user.objectId}-$appId"
            val registration = Registration.create().withUserId(userId).withUserAttributes(attributes)
            if (user.loginProvider == AppUser.LoginProvider.EMAIL) {
                registration.withEmail(user.email)
            }
            Intercom.client().registerIdentifiedUser(registration)
        }
        Completable.complete()
    }

    /**
     * Called by the SDK once initialize has added this listener; the count goes to event bus
     * subscribers as an UnreadCountEvent.
     */
    override fun onCountUpdate(count: Int) {
        EventBusHelper.post(UnreadCountEvent(count))
    }

    /**
     * Expected to run before the other public methods, since every one except onCountUpdate goes
     * through Intercom.client().
     */
    fun initialize(application: Application) {
        Intercom.initialize(application, "<intercom-api-key>", "<intercom-app-id>")
        Intercom.client().addUnreadConversationCountListener(this)
    }

    /**
     * Chooses the SDK overload by whether metadata was given; a null map logs the bare event name.
     */
    fun logEvent(event: String, metaData: Map<String, *>? = null) {
        if (metaData == null) {
            Intercom.client().logEvent(event)
        } else {
            Intercom.client().logEvent(event, metaData)
        }
    }

    fun showHelpCenter() {
        Intercom.client().displayHelpCenter()
        // The no-argument Handler binds to the calling thread's looper, so the caller needs one;
        // HelpCenterRunnable runs one second after the help center opens.
        Handler().postDelayed(HelpCenterRunnable, 1000)
    }

    fun setLauncherVisibility(visibility: Intercom.Visibility) {
        Intercom.client().setLauncherVisibility(visibility)
    }
}
