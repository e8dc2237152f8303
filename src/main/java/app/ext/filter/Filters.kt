package app.ext.filter

import android.content.Context
import android.net.ConnectivityManager

internal object Filters {
    // A broadcast is let through while the device has a connected network
    fun isAllowed(context: Context): Boolean {
        // activeNetworkInfo is null when no network is active, and that counts as not allowed.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
