package app.ext.filter

import android.content.Context
import android.content.Intent
import g.c.x.i_2

internal class ContextPredicate(private val applicationContext: Context) : i_2<Intent, Boolean> {
    override fun a(it: Intent): Boolean {
        return Filters.isAllowed(applicationContext)
    }
}
