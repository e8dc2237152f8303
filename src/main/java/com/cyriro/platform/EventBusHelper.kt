/*
 * Wraps the default EventBus, and register skips subscribers that are already registered, since
 * registering twice makes EventBus throw.
 */
package com.cyriro.platform

import org.greenrobot.eventbus.EventBus

object EventBusHelper {

    fun register(subscriber: Any) {
        val bus = EventBus.getDefault()
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber)
        }
    }

    fun unregister(subscriber: Any) {
        EventBus.getDefault().unregister(subscriber)
    }

    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }
}
