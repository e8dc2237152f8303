package com.cyriro.platform

import android.os.Handler
import android.os.Looper

/**
 * Hands work from a background thread over to the main thread, for what touches views.
 */
object MainThreadExecutor {
    /**
     * Built on first use and bound to the main looper, so posts from any thread run on the main
     * thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun execute(runnable: Runnable) {
        mainHandler.post(runnable)
    }
}
