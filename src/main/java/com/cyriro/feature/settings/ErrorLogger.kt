package com.cyriro.feature.settings

import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * Logs the errors it is given
 */
internal object ErrorLogger : Consumer<Throwable> {

    /**
     * The error is only logged. It is not rethrown or shown to the user.
     */
    override fun accept(throwable: Throwable) {
        Timber.e(throwable)
    }
}
