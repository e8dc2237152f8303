// Stand-in for Google Analytics v4 (com.google.android.gms:play-services-analytics, not served): hands out trackers
// that log their hits instead of sending them to Google.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor() {

    fun newTracker(configResId: Int) = Tracker()

    companion object {
        private val instance = GoogleAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
