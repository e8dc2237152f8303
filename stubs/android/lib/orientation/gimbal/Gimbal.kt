// Stand-in for the Gimbal orientation lock (Commit451, JitPack only, not served): start() keeps the activity in the
// orientation it has now, stop() lets it rotate again.
package lib.orientation.gimbal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

class Gimbal(private val activity: Activity) {

    fun start() {
        activity.requestedOrientation =
                if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
    }

    fun stop() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
