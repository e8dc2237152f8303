/*
 * Parse model for the "AndroidLegacyKillSwitch" class. It exposes the class's flags, bullet list,
 * URLs and support end date as read-only properties. The companion query selects rows whose
 * packageName equals this app's package.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.cyriro.App
import com.lanvivex.synthesize.getListOrEmpty
import java.util.Date

@ParseClassName("AndroidLegacyKillSwitch")
class KillSwitch : ParseObject() {

    /**
     * Parse's getBoolean gives false for an unset key, so a row without these flags reads as all
     * false.
     */
    val isIapDisabled get() = getBoolean("iapDisabled")

    val isShowOnStartup get() = getBoolean("showOnStartup")

    val isAllowBypass get() = getBoolean("allowBypass")

    val bulletList: List<String> get() = getListOrEmpty("bulletList")

    /**
     * These getters throw NullPointerException if the fetched row lacks the field; bulletList
     * falls back to an empty list instead.
     */
    val helpUrl get() = getString("helpUrl")!!

    val buttonUrl get() = getString("buttonUrl")!!

    val supportEndsAt: Date get() = getDate("supportEndsAt")!!

    companion object {
        fun buildQuery(): ParseQuery<KillSwitch> {
            return ParseQuery.getQuery(KillSwitch::class.java).apply {
                whereEqualTo("packageName", App.instance.packageName)
            }
        }
    }

}
