/*
 * Checks where launch intents route. The launcher routes to onboarding with no session and to the
 * dashboard for a restored signed-in user. A deep link and a custom action route to the
 * question-of-the-day history and practice screens. The launcher routes to the kill-switch screen
 * once a server row calls for it. routeOf resolves an intent within this package to its handling
 * activity and builds that activity, then waits for the first activity it starts. The kill-switch
 * row is created over HTTP with OkHttp and deleted in a finally block, so it cannot redirect later
 * launches.
 */
package com.cyriro.feature.launch

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.cyriro.App
import com.cyriro.cache.SessionManager
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.killswitch.KillSwitchActivity
import com.cyriro.feature.onboarding.OnboardingSplashActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.qotd.QuestionOfTheDayHistoryActivity
import com.cyriro.platform.UserSessionManager
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app get() = App.instance

    // Launches the activity that handles [intent] as the host does and returns the screen it routes to.
    @Suppress("UNCHECKED_CAST")
    private fun routeOf(intent: Intent): String {
        // Restricting the intent to this package makes resolution pick the app's own handler, and
        // the !! fails if none matches.
        val name = app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)!!.activityInfo.name
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        // Runs up to 150 rounds of idling and 100 ms sleeps, about 15 seconds. It returns the
        // first started component, and if nothing starts it throws AssertionError naming the
        // activity.
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it.component!!.className }
            Thread.sleep(100)
        }
        throw AssertionError("$name started nothing")
    }

    /**
     * The same intent the home screen uses to open the app.
     */
    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    // The stand-in's KillSwitch rows, written with its master key as seed.js does.
    private fun killSwitchRequest(path: String = "") = Request.Builder()
            .url("http://127.0.0.1:1337/parse/classes/AndroidLegacyKillSwitch$path")
            .header("X-Parse-Application-Id", "clepbiology-local")
            .header("X-Parse-Master-Key", "clepbiology-local-master")

    @Test
    fun launchRoutesFirstRunSignedInUserLinksShortcutsAndKillSwitch() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Clearing both session fields makes the first launch behave as a first run.
        SessionManager.currentUser = null
        SessionManager.userAppMetadata = null
        assertEquals(OnboardingSplashActivity::class.java.name, routeOf(launcher()))

        val email = "t${System.nanoTime()}@example.com"
        // A real account is signed up and registered, blocking on IO threads, before the session
        // fields are cleared again.
        val user = SessionManager.signUp(email, "secret-1", email).subscribeOn(Schedulers.io()).blockingGet()
        UserSessionManager.onSignUp(user).subscribeOn(Schedulers.io()).blockingAwait()
        SessionManager.currentUser = null // the next launch: restored from Parse's current user
        SessionManager.userAppMetadata = null
        assertEquals(DashboardActivity::class.java.name, routeOf(launcher()))
        assertEquals(user.objectId, SessionManager.currentUser!!.objectId)

        assertEquals(QuestionOfTheDayHistoryActivity::class.java.name,
                routeOf(Intent(Intent.ACTION_VIEW, Uri.parse("clepbiology://qotd/history"))))
        // The custom action is addressed to the launcher component, as a shortcut is.
        val qotd = Intent("com.cyriro.clepbiology.action.QOTD").setComponent(launcher().component)
        assertEquals(PracticeActivity::class.java.name, routeOf(qotd))

        val client = OkHttpClient()
        // The row targets this package and is shown on startup. supportEndsAt uses Parse's date
        // encoding, an object with __type "Date" and an iso string.
        val row = JSONObject().put("packageName", app.packageName).put("showOnStartup", true).put("allowBypass", true)
                .put("helpUrl", "https://example.com/help").put("buttonUrl", "https://example.com/app")
                .put("supportEndsAt", JSONObject().put("__type", "Date").put("iso", "2030-01-01T00:00:00.000Z"))
        val created = client.newCall(killSwitchRequest()
                .post(RequestBody.create(MediaType.parse("application/json"), row.toString())).build()).execute()
        // The objectId from the create response is kept so the same row can be deleted afterwards.
        val id = JSONObject(created.body()!!.string()).getString("objectId")
        // The finally block deletes the row even when the routing assertion fails.
        try {
            assertEquals(KillSwitchActivity::class.java.name, routeOf(launcher()))
        } finally {
            client.newCall(killSwitchRequest("/$id").delete().build()).execute().close()
        }
    }
}
