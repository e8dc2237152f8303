// Stand-in for the Intercom Android SDK (not served): unread conversation count callback.
package io.intercom.android.sdk

interface UnreadConversationCountListener {
    fun onCountUpdate(count: Int)
}
