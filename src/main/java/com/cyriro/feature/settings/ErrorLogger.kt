package com.cyriro.feature.settings

import io.reactivex.functions.Consumer

/**
 * Logs the errors it is given
 */
internal object ErrorLogger : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        p.a.a.a(throwable)
    }
}
