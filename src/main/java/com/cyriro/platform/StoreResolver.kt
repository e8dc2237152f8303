package com.cyriro.platform

import android.content.Context

/**
 * Tells which store installed the app, and so which billing service to use.
 */
object StoreResolver {

    enum class StoreType {
        GOOGLE,
        AMAZON,
        UNKNOWN
    }

    fun resolve(context: Context): StoreType {
        // Any other installer, including none (null) as with a sideloaded install, gives UNKNOWN.
        return when (context.packageManager.getInstallerPackageName(context.packageName)) {
            "com.android.vending" -> StoreType.GOOGLE
            "com.amazon.venezia" -> StoreType.AMAZON
            else -> StoreType.UNKNOWN
        }
    }
}
