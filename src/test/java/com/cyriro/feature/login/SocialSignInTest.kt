/*
 * Checks that both social sign-in buttons on the auth screen fail in a visible way. For each
 * button the test builds a fresh AuthActivity, clicks the button and idles the main looper once.
 * It then asserts the snackbar text, that no activity was started, and that the screen is still
 * running.
 */
package com.cyriro.feature.login

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cyriro.App
import com.cyriro.clepbiology.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialSignInTest {

    // The Facebook and Twitter stand-ins answer an error: the screen says so and signs no one in.
    @Test
    fun facebookAndTwitterShowTheirError() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        for (button in listOf(R.id.buttonFacebook, R.id.buttonTwitter)) {
            // A new activity for each button keeps a snackbar or started intent left over from the
            // first click from satisfying the checks on the second.
            val auth = Robolectric.buildActivity(AuthActivity::class.java, AuthActivity.createIntent(App.instance)).setup().get()
            auth.findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val snackbar = auth.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            assertEquals("Unable to start login", snackbar.text.toString())
            assertNull(shadowOf(auth).nextStartedActivity)
            assertFalse(auth.isFinishing)
        }
    }
}
