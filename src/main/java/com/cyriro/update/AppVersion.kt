/*
 * Parses a dotted major.minor.patch string into an AppVersion (the private constructor leaves
 * parse as the only way to build one) and derives a numeric versionCode from the three parts so
 * versions can be compared. Any parse failure is logged and yields 1.0.0.
 */
package com.cyriro.update

import timber.log.Timber

class AppVersion private constructor() {
    var major: Int = 0
    var minor: Int = 0
    var patch: Int = 0
    var versionCode: Long = 0

    companion object {
        fun parse(version: String): AppVersion {
            val newVersion = AppVersion()
            try {
                // Splits on a literal dot; fewer than three parts or a non-numeric part throws and
                // falls to 1.0.0 (e.g. "2.5"), while parts beyond the third are ignored.
                val vers: Array<String> = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                newVersion.major = Integer.parseInt(vers[0])
                newVersion.minor = Integer.parseInt(vers[1])
                newVersion.patch = Integer.parseInt(vers[2])
                newVersion.versionCode = versionCode(newVersion).toLong()
            } catch (t: Exception) {
                Timber.e(t)
                // Unparseable input falls back to 1.0.0
                newVersion.major = 1
                newVersion.minor = 0
                newVersion.patch = 0
                newVersion.versionCode = versionCode(newVersion).toLong()
            }
            return newVersion
        }

        // Packs major.minor.patch into a single comparable number
        private fun versionCode(appVersion: AppVersion): Int {
            // For example 1.2.3 gives 1000000 + 20000 + 300 = 1020300.
            return appVersion.major * 1000000 + appVersion.minor * 10000 + appVersion.patch * 100
        }
    }
}
