package com.cyriro.sort

import com.cyriro.update.AppVersion
import com.cyriro.update.Version

/**
 * Orders content versions from the oldest to the newest.
 */
class VersionComparator : Comparator<Version> {
    override fun compare(o1: Version, o2: Version): Int {
        // Compares parsed version codes, not strings. Every version must be non-null.
        return AppVersion.parse(o1.version!!).versionCode.compareTo(AppVersion.parse(o2.version!!).versionCode)
    }
}
