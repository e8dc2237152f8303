/*
 * Click listener that opens the privacy policy through the given CustomTabsLauncher.
 */
package com.cyriro.feature.login

import android.view.View
import com.cyriro.platform.CustomTabsLauncher

internal class PrivacyPolicyClickListener(private val launcher: CustomTabsLauncher) : View.OnClickListener {

    override fun onClick(v: View) {
        launcher.openPrivacyPolicy()
    }

}
