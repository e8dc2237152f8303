/*
 * Exercises sign-up, log-in and guest flows across the splash, auth and onboarding screens. Every
 * test starts with no session through noSession, creates unique addresses from the nanosecond
 * clock, and launches each screen from the intent the previous one started. The type and click
 * helpers act on views by id, and click insists that the view is visible and that its click was
 * handled. waitFor is the single polling loop: it idles the main looper until its getter returns
 * non-null and fails after about 15 seconds. Each test checks both the next screen and the
 * resulting state of SessionManager's current user and app metadata.
 */
package com.cyriro.feature.login

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.cache.BankFixture
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QotdRepository
import com.cyriro.cache.SessionManager
import com.cyriro.clepbiology.R
import com.cyriro.exam.ExamConfig
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.feature.onboarding.OnboardingSplashActivity
import com.cyriro.feature.onboarding.TimeOfDay
import com.cyriro.platform.UserSessionManager
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseObject
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val app get() = App.instance
    private val password = "secret-1"
    /**
     * A nanosecond timestamp makes each address unique, so repeated runs never collide with an
     * existing account.
     */
    private fun newEmail() = "t${System.nanoTime()}@example.com"

    @Before
    fun noSession() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        SessionManager.currentUser = null
        SessionManager.userAppMetadata = null
    }

    /**
     * The class comes from the intent's component, so the intent must be explicit, or the !!
     * fails.
     */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /**
     * Up to 150 rounds of idling and 100 ms sleeps. It returns the first non-null value and
     * otherwise throws with the awaited description.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun Activity.next(): Intent = waitFor("a started activity") { shadowOf(this).nextStartedActivity }
    private fun Activity.type(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)
    /**
     * Asserts the view is VISIBLE first, and check fails if performClick reports that no click
     * listener ran.
     */
    private fun Activity.click(id: Int) = check(findViewById<View>(id).apply { assertEquals(View.VISIBLE, visibility) }.performClick())
    /**
     * Reads the Material snackbar's text view and waits until one exists and has text.
     */
    private fun Activity.snackbar() = waitFor("a snackbar") {
        findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() }

    @Test
    fun signUpWithEmailThenOnboardingStepsToTheDashboard() {
        val splash = launch(OnboardingSplashActivity.createIntent(app))
        splash.click(R.id.buttonGetStarted)
        val auth = launch(splash.next())
        auth.type(R.id.textEmail, newEmail())
        auth.click(R.id.buttonContinue)
        // A new address leads to the create-account step, and takeIf keeps the wait going until
        // that button is actually shown.
        waitFor("the create-account step") { auth.findViewById<View>(R.id.buttonCreateAccount).takeIf { it.isShown } }
        auth.type(R.id.textPassword, password)
        auth.click(R.id.buttonCreateAccount)

        val onboarding = launch(auth.next())
        onboarding.type(R.id.textFirstName, "Ada")
        onboarding.click(R.id.buttonContinue)
        shadowOf(Looper.getMainLooper()).idle()
        // Picks the first time-of-day row, which is later checked against TimeOfDay.ALL.first().
        onboarding.findViewById<ViewGroup>(R.id.list).getChildAt(0).performClick()
        onboarding.click(R.id.buttonTurnOnNotifications)
        shadowOf(Looper.getMainLooper()).idle()
        onboarding.click(R.id.buttonFree)
        // The free choice opens a MaterialDialog. Its item at position 1 is clicked, and 2.0.0 is
        // expected as the content version afterwards.
        val picker = waitFor("the version picker") { ShadowDialog.getLatestDialog() as? MaterialDialog }
        waitFor("its items") { picker.recyclerView.findViewHolderForAdapterPosition(1) }.itemView.performClick()

        assertEquals(DashboardActivity::class.java.name, onboarding.next().component!!.className)
        assertEquals("Ada", SessionManager.currentUser!!.firstName)
        assertEquals(TimeOfDay.ALL.first().key, SessionManager.userAppMetadata!!.studyTimePreference)
        assertEquals("2.0.0", SessionManager.userAppMetadata!!.currentContentVersion)

        // The question of the day comes from the 2.0.0 bank and can be answered
        val qotd = BankFixture.onIo { QotdRepository.fetchQotd().blockingGet() }
        // Answering with the first option should raise attemptedQotDAnswers to 1.
        val answer = qotd.question.answers.first()
        BankFixture.onIo { QotdRepository.submitAnswer(qotd.question, answer, true, Date()).toSingleDefault(true).blockingGet() }
        assertEquals(1, SessionManager.userAppMetadata!!.attemptedQotDAnswers)
    }

    @Test
    fun signUpSendsAnExistingEmailToLogIn() {
        val email = newEmail()
        // The account exists before the screen opens, so continuing with its address must switch
        // to log-in.
        SessionManager.signUp(email, password, email).subscribeOn(Schedulers.io()).blockingGet()
        val auth = launch(AuthActivity.createIntent(app, "sign up"))
        auth.type(R.id.textEmail, email)
        auth.click(R.id.buttonContinue)
        waitFor("the log-in step") { auth.findViewById<View>(R.id.buttonLogin).takeIf { it.isShown } }
        // The log-in step shows its welcome-back title, while the create-account button stays
        // hidden.
        assertEquals("Welcome back!", auth.findViewById<TextView>(R.id.textTitle).text.toString())
        assertFalse(auth.findViewById<View>(R.id.buttonCreateAccount).isShown)
    }

    @Test
    fun signUpsLeaveTheMainThreadFree() {
        // Background work waits at a gate: a tap that returns before the user exists did not sign up on the main thread
        var gate = CountDownLatch(1)
        // Wraps every scheduled Rx task. Off the main thread, a task first waits on the gate that
        // was current when it was scheduled, so background work stalls until countDown while
        // main-thread work runs at once.
        RxJavaPlugins.setScheduleHandler { work ->
            val closed = gate
            Runnable { if (Looper.myLooper() != Looper.getMainLooper()) closed.await(); work.run() }
        }
        try {
            val guest = launch(AuthActivity.createIntent(app, "sign up"))
            guest.click(R.id.buttonContinueWithoutSigningUp)
            // With background work held at the gate, a null user shows that the click returned
            // without creating the guest on the main thread.
            assertNull(SessionManager.currentUser)
            gate.countDown()
            assertEquals(OnboardingCreateAccountActivity::class.java.name, guest.next().component!!.className)

            // A fresh latch for the second half. Tasks scheduled before this point keep the
            // released gate.
            gate = CountDownLatch(1)
            val guestId = SessionManager.currentUser!!.objectId
            val auth = launch(AuthActivity.createIntent(app, "login"))
            auth.click(R.id.rootSignUp)
            auth.type(R.id.textEmail, newEmail())
            auth.type(R.id.textPassword, password)
            auth.click(R.id.buttonCreateAccount)
            // The guest's objectId is unchanged while the gate is closed, so the email sign-up did
            // not complete on the main thread.
            assertEquals(guestId, SessionManager.currentUser!!.objectId)
            gate.countDown()
            assertEquals(OnboardingCreateAccountActivity::class.java.name, auth.next().component!!.className)
        } finally {
            // Removing the handler and opening the gate in finally leaves no Rx work blocked for
            // later tests.
            RxJavaPlugins.setScheduleHandler(null)
            gate.countDown()
        }
    }

    @Test
    fun logInWithEmailOfALegacyUsernameAndContinueWithoutAnAccount() {
        val email = newEmail()
        // The username differs from the address, so logging in by address must still find this
        // account.
        val created = SessionManager.signUp("legacy${System.nanoTime()}", password, email).subscribeOn(Schedulers.io()).blockingGet()
        UserSessionManager.onSignUp(created).subscribeOn(Schedulers.io()).blockingAwait()
        // The account answers an exam and logs out; then, as on a new install, nothing of it is on the device
        BankFixture.onIo { QuestionCache.syncUserMetadata(app).blockingGet() }
        // One graded four-question exam supplies the progress that must come back after log-in.
        BankFixture.takeAndGrade(ExamConfig(questionCount = 4))
        UserSessionManager.logOut().subscribeOn(Schedulers.io()).blockingAwait()
        BankFixture.onIo {
            // Unpinning these Parse classes and resetting the repositories clears the device's
            // copy, so the dashboard's figures must be restored from the server.
            listOf("AnswerRecord", "Exam", "QuestionMetrics").forEach { ParseObject.unpinAll(it) }
            app.syncManager.resetRepositoriesAsync().toSingleDefault(true).blockingGet()
        }

        val auth = launch(AuthActivity.createIntent(app, "login"))
        auth.type(R.id.textEmail, email)
        auth.type(R.id.textPassword, password)
        // Log-in then shows a MaterialDialog, and its positive button continues.
        auth.click(R.id.buttonLogin)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        val toDashboard = auth.next()
        assertEquals(DashboardActivity::class.java.name, toDashboard.component!!.className)
        assertEquals(created.objectId, SessionManager.currentUser!!.objectId)
        // These values come from the exam graded before logging out, which shows that its records
        // were restored.
        assertEquals(listOf("1", "2", 2, 2), BankFixture.progress(toDashboard))

        UserSessionManager.logOut().subscribeOn(Schedulers.io()).blockingAwait()
        val guest = launch(AuthActivity.createIntent(app, "sign up"))
        guest.click(R.id.buttonContinueWithoutSigningUp)
        val onboarding = guest.next()
        assertEquals(OnboardingCreateAccountActivity::class.java.name, onboarding.component!!.className)
        // A guest goes to onboarding with the name extra set to false and has no email. The
        // metadata's userId is the new guest's objectId.
        assertFalse(onboarding.getBooleanExtra("name", true))
        assertNull(SessionManager.currentUser!!.email)
        assertEquals(SessionManager.currentUser!!.objectId, SessionManager.userAppMetadata!!.getString("userId"))
    }

    @Test
    fun logInRefusesEmptyOrMalformedFieldsAndShowsAWrongPassword() {
        val email = newEmail()
        SessionManager.signUp(email, password, email).subscribeOn(Schedulers.io()).blockingGet()
        val auth = launch(AuthActivity.createIntent(app, "login"))
        val emailField = auth.findViewById<TextInputLayout>(R.id.textEmail)

        // With both fields empty, the email field shows the required-field error.
        auth.click(R.id.buttonLogin)
        assertEquals(app.getString(R.string.required_field), emailField.error)
        auth.type(R.id.textEmail, "not-an-email")
        auth.type(R.id.textPassword, password)
        auth.click(R.id.buttonLogin)
        assertEquals(app.getString(R.string.invalid_email), emailField.error)
        // Invalid input stops before any dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())

        auth.type(R.id.textEmail, email)
        auth.type(R.id.textPassword, "wrong")
        auth.click(R.id.buttonLogin)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // After confirming the dialog, a wrong password shows the login error in a snackbar, and
        // no screen is started.
        assertEquals(app.getString(R.string.login_error), auth.snackbar())
        assertNull(shadowOf(auth).nextStartedActivity)
    }
}
