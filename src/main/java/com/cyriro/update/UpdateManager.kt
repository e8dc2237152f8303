/*
 * Selects entries from lists of Version records relative to a current version string. It parses
 * each version string with AppVersion.parse and compares the major, minor, patch and versionCode
 * values. Upgrade and patch lookups first filter the list and then pick one entry. The merge
 * helpers keep one entry per major version and copy missing description, name and message texts
 * into it from related entries. They change the passed Version objects in place, and every lookup
 * uses the entry's version with !!, so an entry without a version string throws.
 */
package com.cyriro.update

import com.cyriro.sort.VersionComparator
import java.util.Collections

object UpdateManager {

    /**
     * Readable from outside, but can only be assigned inside this object.
     */
    var initialVersion = "1.0.0"
        private set
    var fallbackVersion = ""
        private set

    /**
     * True when other has a higher major, or the same major and a higher minor; the patch is
     * ignored, so 1.2.9 is not newer than 1.2.0.
     */
    private fun isNewerVersion(currentVersion: String, otherVersion: String): Boolean {
        val current = AppVersion.parse(currentVersion)
        val other = AppVersion.parse(otherVersion)
        return isNewerParsed(current, other)
    }

    private fun filterUpgradeCandidates(currentVersion: String, versions: List<Version>?): MutableList<Version> {
        val filtered = mutableListOf<Version>()
        // A null list gives an empty list here, not null.
        if (versions == null) return filtered
        versions.forEach {
            // An entry passes only if its versionCode is greater and its major/minor is also
            // newer.
            if (isNewerMinor(currentVersion, it.version!!)
                && isNewerVersion(currentVersion, it.version!!)
            ) {
                filtered.add(it)
            }
        }
        return filtered
    }

    fun isSameVersion(currentVersion: String, otherVersion: String): Boolean {
        // Plain string equality with no parsing, so "1.0" and "1.0.0" count as different.
        return currentVersion == otherVersion
    }

    private fun isNewerParsed(current: AppVersion, other: AppVersion): Boolean {
        return other.major > current.major || (other.major == current.major && other.minor > current.minor)
    }

    fun findLatestUpgrade(currentVersion: String, versions: List<Version>?): Version? {
        val upgrades = filterUpgradeCandidates(currentVersion, versions)
        if (upgrades.isEmpty()) return null
        // The result is the last element in VersionComparator order, or null when no entry passes
        // the filter.
        Collections.sort(upgrades, VersionComparator())
        return upgrades[upgrades.size - 1]
    }

    fun findSameVersion(currentVersion: String, versions: List<Version>?): Version? {
        if (versions == null || versions.isEmpty()) return null
        val current = AppVersion.parse(currentVersion)
        versions.forEach {
            val other = AppVersion.parse(it.version!!)
            // Returns the first entry in list order with matching major and minor, whatever its
            // patch; for example, current 2.3.1 matches an entry 2.3.0.
            if (current.major == other.major && current.minor == other.minor) {
                return it
            }
        }
        return null
    }

    fun isPatchUpdate(currentVersion: String, nextVersion: String): Boolean {
        val current = AppVersion.parse(currentVersion)
        val next = AppVersion.parse(nextVersion)
        // Example: 1.2.3 to 1.2.5 is true, but 1.2.3 to 1.3.0 is false because the minor differs.
        return next.major == current.major && next.minor == current.minor && next.patch > current.patch
    }

    fun findLatestPatch(currentVersion: String, versions: List<Version>?): Version? {
        versions ?: return null
        val patches = versions
            .filter { isNewerMinor(currentVersion, it.version!!) && isPatchUpdate(currentVersion, it.version!!) }

        // maxByOrNull gives null when there are no candidates, and the first entry when several
        // share the highest patch.
        return patches.maxByOrNull { AppVersion.parse(it.version!!).patch }
    }

    // Keeps one entry per major version, filling its missing texts from the other entries of that major.
    fun mergeByMajor(versions: List<Version>?): MutableList<Version> {
        versions ?: return mutableListOf()
        val map = HashMap<Int, Version>()
        // Because of the sort, the entry kept for each major is the first one in VersionComparator
        // order, and later entries only fill its empty texts; the input Version objects are
        // modified directly.
        versions.sortedWith(VersionComparator()).forEach { version ->
            val appVersion = AppVersion.parse(version.version!!)
            val existing = map[appVersion.major]
            if (existing == null) {
                map[appVersion.major] = version
            } else {
                if (existing.description.isNullOrEmpty() && !version.description.isNullOrEmpty()) {
                    existing.description = version.description
                }
                if (existing.name.isNullOrEmpty() && !version.name.isNullOrEmpty()) {
                    existing.name = version.name
                }
                if (existing.message.isNullOrEmpty() && !version.message.isNullOrEmpty()) {
                    existing.message = version.message
                }
            }
        }
        map.values.forEach {
            // Only a null name is replaced by the version string; an empty name stays empty.
            if (it.name == null) it.name = it.version
        }
        // The list order follows HashMap iteration, which the earlier sort does not fix.
        return ArrayList(map.values)
    }

    fun isNewerMinor(currentVersion: String, otherVersion: String): Boolean {
        val current = AppVersion.parse(currentVersion)
        val other = AppVersion.parse(otherVersion)
        return hasNewerMinor(current, other)
    }

    private fun hasNewerMinor(current: AppVersion, other: AppVersion): Boolean {
        // Compares versionCode only, so the result rests on how AppVersion computes that value,
        // not on the minor field itself.
        return other.versionCode > current.versionCode
    }

    fun filterNewerMinor(currentVersion: String, versions: List<Version>?): List<Version>? {
        // Unlike filterUpgradeCandidates, a null list gives null here; the current version is
        // parsed once for all entries.
        if (versions == null) return null

        val current = AppVersion.parse(currentVersion)
        return versions.filter { version ->
            hasNewerMinor(current, AppVersion.parse(version.version!!))
        }
    }

    // Returns the newest entry sharing the major version of majorVersion, with missing texts filled in.
    fun pickLatestCompatible(majorVersion: Version, compatibleVersions: List<Version>?): Version {
        // A null list returns majorVersion untouched, without any text filling.
        if (compatibleVersions == null) return majorVersion
        val parent = AppVersion.parse(majorVersion.version!!)
        // majorVersion itself is the starting candidate, so it is returned when no entry of the
        // same major has a greater versionCode; on equal versionCodes the earlier candidate stays.
        var latest = AppVersion.parse(majorVersion.version!!) to majorVersion

        compatibleVersions.forEach {
            val current = AppVersion.parse(it.version!!)
            val (latestVersion, _) = latest
            if (hasNewerMinor(latestVersion, current) && parent.major == current.major) {
                latest = current to it
            }
        }

        val (latestVersion, latestData) = latest

        // Texts are filled first from majorVersion, then from list entries with the same major and
        // minor as the chosen one; latestData may be an element of compatibleVersions and is
        // changed in place.
        if (latestData.description.isNullOrEmpty() && !majorVersion.description.isNullOrEmpty()) {
            latestData.description = majorVersion.description
        }

        if (latestData.name.isNullOrEmpty() && !majorVersion.name.isNullOrEmpty()) {
            latestData.name = majorVersion.name
        }

        if (latestData.message.isNullOrEmpty()
                && !majorVersion.message.isNullOrEmpty()) {
            latestData.message = majorVersion.message
        }

        for (it in compatibleVersions) {
            // Stops scanning once all three texts are non-empty.
            if (!latestData.name.isNullOrEmpty() && !latestData.message.isNullOrEmpty()
                    && !latestData.description.isNullOrEmpty()) {
                break
            }
            val other = AppVersion.parse(it.version!!)
            if (latestVersion.major == other.major && latestVersion.minor == other.minor) {
                if (latestData.description.isNullOrEmpty() && !it.description.isNullOrEmpty()) {
                    latestData.description = it.description
                }

                if (latestData.name.isNullOrEmpty() && !it.name.isNullOrEmpty()) {
                    latestData.name = it.name
                }

                if (latestData.message.isNullOrEmpty() && !it.message.isNullOrEmpty()) {
                    latestData.message = it.message
                }
            }
        }

        return latestData
    }
}
