/*
 * Turns broadcasts that match a filter into an RxJava Observable source. Each subscription
 * registers its own receiver with the given permission and handler. Disposing that subscription
 * unregisters the receiver.
 */
package app.ext.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable

internal class BroadcastObservable(
    private val context: Context,
    private val intentFilter: IntentFilter,
    private val permission: String?,
    private val handler: Handler?
): ObservableOnSubscribe<Intent>{

    override fun subscribe(e: ObservableEmitter<Intent>) {

        // A new receiver is made for each subscriber, so one subscriber's disposal unregisters
        // only its own receiver.
        val receiver = EmitterReceiver(e)

        context.registerReceiver(receiver, intentFilter, permission, handler)

        e.setCancellable(object: Cancellable {
            override fun cancel() {
                context.unregisterReceiver(receiver)
            }
        })
    }

}
