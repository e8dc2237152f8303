/*
 * Runnable that applies a stored visibility value to a view when run.
 */
package app.ext.anim

import android.view.View

internal class VisibilityEndAction(private val view: View, private val visibility: Int) : Runnable {
    override fun run() {
        view.visibility = visibility
    }
}
