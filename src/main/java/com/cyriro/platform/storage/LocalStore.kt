package com.cyriro.platform.storage

import com.parse.ParseObject

/**
 * Keeps Parse objects in the local datastore under a pin name, and sends
 * the ones that change on the device to the server when the network allows.
 */
object LocalStore {

    // Pins the object and saves it to the server.
    fun save(pin: String, obj: ParseObject) {
        // Pinned first, so the object is in the local datastore before the server save goes
        // through.
        obj.pin(pin)
        obj.saveEventually()
    }

    // Pins the objects and saves them to the server.
    fun save(pin: String, objects: List<ParseObject>) {
        ParseObject.pinAll(pin, objects)
        // Each object is queued for the server separately.
        objects.forEach { it.saveEventually() }
    }

    // Saves the object to the server; the current user is kept on the device by Parse.
    fun saveObject(obj: ParseObject) {
        obj.saveEventually()
    }

    // Pins objects that already are on the server, or that stay on the device.
    fun saveAll(pin: String, objects: List<ParseObject>) {
        ParseObject.pinAll(pin, objects)
    }

    // Replaces everything pinned under the name.
    fun replaceAll(pin: String, objects: List<ParseObject>) {
        // The name's old pins are removed first, so objects left out of [objects] are no longer
        // pinned under it.
        ParseObject.unpinAll(pin)
        ParseObject.pinAll(pin, objects)
    }
}
