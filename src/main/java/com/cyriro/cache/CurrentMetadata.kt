/*
 * Fetches the first KillSwitch record when subscribed and keeps it in metadata for later reads.
 */
package com.cyriro.cache

import com.parse.ParseException
import io.reactivex.Single

/**
 * Performs primary fetch of the application metadata
 */
object CurrentMetadata {
    var metadata: KillSwitch? = null

    fun loadMetadata(): Single<KillSwitch?> {
        return Single.defer {
            try {
                // A ParseException is logged and emitted as an error, leaving any earlier metadata
                // in place.
                val kills = KillSwitch.buildQuery().first
                metadata = kills
                Single.just(metadata)
            } catch (e: ParseException) {
                e.printStackTrace()
                Single.error(e)
            }
        }
    }
}
