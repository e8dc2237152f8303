package com.cyriro.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part of starting the app on Robolectric, as a phone's launcher and `am start` do it: installs the app
 * as from Google Play with its manifest's permissions, launches the MAIN/LAUNCHER activity (or the intent given in
 * -Dstart.intent: a link, a shortcut's action, or a component `package/.Activity`), runs the main looper,
 * follows each activity that the app starts and prints each screen it reaches until the app rests.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // Records the store as the installer, so code that checks the install source sees a store
        // install.
        context.packageManager.setInstallerPackageName(context.packageName, "com.android.vending")
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        // requestedPermissions is null when the manifest asks for none, and the spread needs an
        // array.
        shadowOf(context).grantPermissions(*(info.requestedPermissions ?: emptyArray()))

        // An unset or empty property means the launcher intent.
        var intent: Intent? = hostIntent(System.getProperty("start.intent").orEmpty())
        var screens = 0
        // At most 20 screens, so an app that keeps starting activities still ends.
        while (intent != null && screens < 20) {
            // Stops when no activity of the app resolves the next intent.
            val controller = launch(intent) ?: break
            screens++
            settle()
            print(controller.get())
            // The activity this one started, or null, which ends the loop.
            intent = shadowOf(controller.get()).nextStartedActivity
        }
        println("The app rests after $screens screen(s).")
    }

    // A shortcut's action goes to its target, the launcher activity (res/xml/shortcuts.xml).
    private fun hostIntent(given: String): Intent = when {
        given.isEmpty() -> context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Anything with a scheme is a link, opened with ACTION_VIEW.
        given.contains("://") -> Intent(Intent.ACTION_VIEW, Uri.parse(given))
        // A leading dot gets the package before the slash prepended: com.x/.Main becomes
        // com.x.Main. The class always belongs to this app's package.
        given.contains("/") -> Intent().setClassName(context.packageName,
            given.substringAfter("/").let { if (it.startsWith(".")) given.substringBefore("/") + it else it })
        else -> Intent(given).setComponent(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component)
    }.setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): ActivityController<Activity>? {
        // An explicit component wins. Otherwise the intent resolves within the app, since
        // hostIntent set the package.
        val name = intent.component?.className
            ?: context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            ?: return null.also { println("No activity of the app handles $intent") }
        println("\n=== ${name.substringAfterLast('.')} ($intent)")
        // setup runs create, start, postCreate, resume and visible, as a real launch does.
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
    }

    // The app's work runs on Rx's io threads and posts back: run the main looper until nothing more arrives.
    private fun settle() {
        // Ten idle rounds in a row, 200 ms apart, end the wait, so about two seconds with nothing
        // queued. Any queued task resets the count.
        var quiet = 0
        while (quiet < 10) {
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) quiet++ else quiet = 0
            looper.idle()
            // Gives the io threads time to post their results back.
            Thread.sleep(200)
        }
    }

    private fun print(activity: Activity) {
        // Marks an activity that finished during setup.
        println("screen: ${activity.javaClass.name}${if (activity.isFinishing) " (finished)" else ""}")
        println("title: ${activity.title}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view and all its children print nothing.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // One line per TextView: its text, or its hint when the text is blank. Nothing is printed
        // if both are blank.
        view is TextView -> listOf(view.text, view.hint).filterNotNull().map { it.toString() }.filter { it.isNotBlank() }.take(1)
        else -> emptyList()
    }
}
