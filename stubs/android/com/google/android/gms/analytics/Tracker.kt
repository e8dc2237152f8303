// Stand-in for Google Analytics v4 (not served): a tracker that logs each hit with its screen name.
package com.google.android.gms.analytics

import android.util.Log

class Tracker internal constructor() {
    private var screenName: String? = null
    private var advertisingIdCollection = false

    fun setScreenName(screenName: String?) {
        this.screenName = screenName
    }

    fun enableAdvertisingIdCollection(enabled: Boolean) {
        advertisingIdCollection = enabled
    }

    fun send(params: Map<String, String>) {
        Log.d("GoogleAnalytics", "hit screen=$screenName adid=$advertisingIdCollection $params")
    }
}
