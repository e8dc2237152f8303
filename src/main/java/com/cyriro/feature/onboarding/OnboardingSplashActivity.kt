/*
 * Entry screen that sends the user to AuthActivity in either sign-up or login mode. The splash is
 * not finished, so back returns here. Each click is tracked after the activity is launched.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.feature.login.AuthActivity
import kotlinx.android.synthetic.main.activity_onboarding_splash.*

class OnboardingSplashActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, OnboardingSplashActivity::class.java)
        }
    }

    // No session is required, because this screen is where a signed-out user chooses to sign up or
    // log in.
    override fun requiresSession() = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_onboarding_splash, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {

        buttonGetStarted.setOnClickListener {
            val intent = AuthActivity.createIntent(this, "sign up")
            startActivity(intent)
            AnalyticsTracker.trackGetStarted()
        }
        rootAlreadyHaveAccount.setOnClickListener {
            val intent = AuthActivity.createIntent(this, "login")
            startActivity(intent)
            AnalyticsTracker.trackLogIn()
        }
    }

}
