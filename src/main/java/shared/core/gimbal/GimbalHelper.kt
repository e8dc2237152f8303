package shared.core.gimbal

import android.app.Activity
import lib.orientation.gimbal.Gimbal

/**
 * Keeps [activity] in the orientation it starts in.
 */
class GimbalHelper(activity: Activity) {

    private val gimbal = Gimbal(activity)

    /**
     * Only forwards to Gimbal.start; construction alone does not call it.
     */
    fun start() {
        gimbal.start()
    }
}
