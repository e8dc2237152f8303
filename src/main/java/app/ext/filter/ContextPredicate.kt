/*
 * Maps every Intent to the result of Filters.isAllowed on the stored application context; the
 * Intent itself is ignored.
 */
package app.ext.filter

import android.content.Context
import android.content.Intent
import io.reactivex.functions.Function

internal class ContextPredicate(private val applicationContext: Context) : Function<Intent, Boolean> {
    override fun apply(it: Intent): Boolean {
        return Filters.isAllowed(applicationContext)
    }
}
