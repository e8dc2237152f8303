package com.cyriro.extensions

import android.app.ActivityOptions
import android.content.Intent
import androidx.fragment.app.Fragment
import com.cyriro.clepbiology.R

/**
 * Start activity with fade in and fade out animations for the
 * window animations.
 */
fun Fragment.startActivityWithFadeIn(intent: Intent) {
    // requireContext throws if the fragment is not attached to a context.
    startActivity(
        intent,
        ActivityOptions.makeCustomAnimation(
            requireContext(),
            R.anim.fade_in,
            R.anim.fade_out
        ).toBundle())
}
