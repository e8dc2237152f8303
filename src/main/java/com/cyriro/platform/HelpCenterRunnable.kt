package com.cyriro.platform

import com.cyriro.event.UnreadCountEvent

/**
 * Refreshes the unread count shown in the app once the help center has opened.
 */
object HelpCenterRunnable : Runnable {

    /**
     * The count is read on whichever thread runs this, then sent to EventBus subscribers.
     */
    override fun run() {
        EventBusHelper.post(UnreadCountEvent(SupportManager.getUnreadCount()))
    }
}
