/*
 * Builds and posts one reminder notification per call through the single shared instance. On
 * Android O and later, it ensures the reminders channel exists before each post.
 */
package com.cyriro.platform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Shows the app's reminders; tapping one opens the app with the reminder's tag.
 */
class NotificationHelper private constructor() {

    fun showNotification(context: Context, title: String, message: String, tag: String) {
        // Notification channels exist only from Android O. Creating a channel that already exists
        // does not reset it, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        // If the package has no launch intent, the notification is posted without a tap action.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.putExtra(EXTRA_TAG, tag)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(intent?.let {
                    // The tag's hash code is the request code, so reminders with different tags
                    // normally get their own pending intent. FLAG_UPDATE_CURRENT refreshes the
                    // extras when the same tag posts again.
                    PendingIntent.getActivity(context, tag.hashCode(), it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                })
                .build()
        // Posting with the tag and id 0 replaces a shown notification of the same tag instead of
        // adding a second one.
        NotificationManagerCompat.from(context).notify(tag, 0, notification)
    }

    companion object {
        const val EXTRA_TAG = "notification_tag"
        private const val CHANNEL_ID = "reminders"

        val instance = NotificationHelper()
    }
}
