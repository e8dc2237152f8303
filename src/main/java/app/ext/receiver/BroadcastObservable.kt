package app.ext.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import g.c.l_2
import g.c.m_2
import g.c.x.f_2

internal class BroadcastObservable(
    private val context: Context,
    private val intentFilter: IntentFilter,
    private val permission: String?,
    private val handler: Handler?
): m_2<Intent>{

    override fun a(e: l_2<Intent>) {

        val receiver = EmitterReceiver(e)

        context.registerReceiver(receiver, intentFilter, permission, handler)

        e.a(object: f_2 {
            override fun cancel() {
                context.unregisterReceiver(receiver)
            }
        })
    }

}
