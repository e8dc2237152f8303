package com.cyriro.extensions

import android.content.Intent

object ActivityUtils {

    /**
     * The started activity becomes the only one of the task.
     */
    fun clearTask(intent: Intent): Intent {
        // CLEAR_TASK works only together with NEW_TASK, so both are added; the intent's other
        // flags stay.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
