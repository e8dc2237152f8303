// Stand-in for the Intercom Android SDK (not served): user attributes sent with a registration.
package io.intercom.android.sdk

import java.util.Date

class UserAttributes private constructor(val attributes: Map<String, Any?>) {

    class Builder {
        private val attributes = LinkedHashMap<String, Any?>()

        fun withName(name: String?) = apply { attributes["name"] = name }

        fun withSignedUpAt(date: Date?) = apply { attributes["signed_up_at"] = date?.let { it.time / 1000 } }

        fun withCustomAttribute(key: String, value: Any?) = apply { attributes[key] = value }

        fun build() = UserAttributes(attributes)
    }
}
