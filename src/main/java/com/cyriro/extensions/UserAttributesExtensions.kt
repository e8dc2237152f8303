package com.cyriro.extensions

import io.intercom.android.sdk.UserAttributes
import java.util.Date

/**
 * Adds a date attribute as Intercom reads them, in seconds since the epoch; a null date is left out.
 */
fun UserAttributes.Builder.withDateAttribute(name: String, date: Date?): UserAttributes.Builder {
    // Integer division drops the milliseconds, e.g. 1,500,999 ms gives 1,500 seconds.
    return if (date == null) this else withCustomAttribute(name, date.time / 1000)
}
