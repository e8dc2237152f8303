/*
 * Provides lifecycle hooks with empty defaults for subclasses to override; create builds a
 * subclass by its fully qualified class name through reflection.
 */
package com.cyriro.platform

import com.cyriro.App

open class Delegate {

    open fun onSetup() {}

    open fun onResize(width: Int, height: Int) {}

    open fun onAppAttached(app: App) {}

    open fun onLaunchFinished() {}

    companion object {

        /**
         * The named class must extend Delegate and have a public no-argument constructor, or the
         * lookup, instantiation or cast throws.
         */
        fun create(name: String): Delegate {
            return Class.forName(name).newInstance() as Delegate
        }
    }
}
