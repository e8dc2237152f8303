/*
 * Opens web pages in a Custom Tab tinted with the primary colour. If no activity can show the tab,
 * it falls back to a plain view intent, and if that also fails it shows a toast. Each public
 * method resolves a URL, from a tutor, a string resource or a fixed address, and passes it to
 * openUrl.
 */
package com.cyriro.platform

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.cyriro.clepbiology.R
import com.cyriro.model.Tutor

class CustomTabsLauncher(private val context: Context) {

    fun openTutorWebsite(tutor: Tutor) {
        val url = tutor.website

        // Tutors without a website are ignored and nothing opens.
        if (url != null) {
            openUrl(url)
        }
    }

    fun openPrivacyPolicy() {
        val url = context.getString(R.string.privacy_policy_url)
        openUrl(url)
    }

    fun openTermsOfService() {
        val url = context.getString(R.string.tos_url)
        openUrl(url)
    }

    fun openSubscriptions() {
        val url = "https://study.example/settings#active-subscriptions"
        openUrl(url)
    }

    /**
     * A new intent is built on each call; only ActivityNotFoundException is caught, at each of the
     * two launch attempts.
     */
    private fun openUrl(url: String) {
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.primary))
        val intent = builder.build()

        try {
            // Will open in Custom Tabs
            intent.launchUrl(context, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            // No activity can show Custom Tabs
            // Fallback to regular content view
            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            try {
                context.startActivity(fallbackIntent)
            } catch (e: ActivityNotFoundException) {
                // No compatible Browser
                Toast.makeText(context, "No browser on device", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
