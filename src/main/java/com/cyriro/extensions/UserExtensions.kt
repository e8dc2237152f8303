/*
 * Picks a name to show: the stored displayName, else the username for email logins, else null.
 */
package com.cyriro.extensions

import com.cyriro.cache.AppUser

fun AppUser.displayName(): String? {
    var displayName = displayName

    if (displayName.isNullOrEmpty()) {
        displayName = if (loginProvider == AppUser.LoginProvider.EMAIL) username else null
    }

    return displayName
}
