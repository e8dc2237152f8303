/*
 * Starts activities from an Activity, passing ActivityOptions whose bundle plays fade_in on the
 * incoming window and fade_out on the outgoing one.
 */
package com.cyriro.extensions

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import com.cyriro.clepbiology.R

/**
 * Start activity with fade in and fade out animations.
 */
fun Activity.startActivityWithFadeIn(intent: Intent) {
    startActivity(
        intent,
        ActivityOptions.makeCustomAnimation(
            this,
            R.anim.fade_in,
            R.anim.fade_out
        ).toBundle())
}

/**
 * Uses the same animation bundle, and the result returns to this activity under requestCode.
 */
fun Activity.startActivityForResultWithFadeIn(intent: Intent, requestCode: Int) {
    startActivityForResult(
        intent,
        requestCode,
        ActivityOptions.makeCustomAnimation(
            this,
            R.anim.fade_in,
            R.anim.fade_out
        ).toBundle())
}
