/*
 * Asks the connectivity system service whether the active network is connected.
 */
package com.cyriro.platform

import android.content.Context
import android.net.ConnectivityManager

object NetworkChecker {

    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the call gives null, so the result is false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
