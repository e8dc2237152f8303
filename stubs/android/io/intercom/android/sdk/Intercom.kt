// Stand-in for the Intercom Android SDK (io.intercom.android:intercom-sdk, not served): there is no Intercom
// workspace, so registrations, events, the help center and the composer are only logged and nothing is unread.
package io.intercom.android.sdk

import android.app.Application
import android.util.Log
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor() {

    enum class Visibility { VISIBLE, GONE }

    val unreadConversationCount: Int
        get() = 0

    fun registerIdentifiedUser(registration: Registration) {
        Log.d(TAG, "register ${registration.userId} ${registration.email} ${registration.attributes?.attributes}")
    }

    fun logout() {
        Log.d(TAG, "logout")
    }

    fun logEvent(name: String) = logEvent(name, emptyMap<String, Any?>())

    fun logEvent(name: String, metaData: Map<String, *>) {
        Log.d(TAG, "event $name $metaData")
    }

    fun displayHelpCenter() {
        Log.d(TAG, "help center")
    }

    fun displayMessageComposer() {
        Log.d(TAG, "message composer")
    }

    fun setLauncherVisibility(visibility: Visibility) {
        Log.d(TAG, "launcher $visibility")
    }

    /**
     * The listener is never stored or called in this stub, whereas the Intercom SDK calls it
     * whenever the unread conversation count changes.
     */
    fun addUnreadConversationCountListener(listener: UnreadConversationCountListener) {}

    companion object {
        private const val TAG = "Intercom"
        private var client: Intercom? = null

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            client = Intercom()
        }

        @JvmStatic
        fun client(): Intercom = client ?: throw IllegalStateException("Intercom.initialize was not called")
    }
}
