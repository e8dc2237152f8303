/*
 * Broadcast receiver that pushes every intent it receives into an RxJava emitter, so broadcasts
 * become items of an Observable stream.
 */
package app.ext.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.reactivex.ObservableEmitter

internal class EmitterReceiver(private val emitter: ObservableEmitter<Intent>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        emitter.onNext(intent)
    }
}
