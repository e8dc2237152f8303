package com.cyriro.platform

import android.content.Context
import com.cyriro.clepbiology.R
import com.cyriro.shared.BrandConfig
import com.cyriro.shared.MoshiProvider
import okio.Okio

/**
 * The brand's settings: res/raw/brand_config.json and the exam it studies for.
 */
class Preferences(context: Context) {

    val brandConfig: BrandConfig = context.resources.openRawResource(R.raw.brand_config).use {
        // A missing or JSON-null brand config fails here, at construction, rather than later.
        MoshiProvider.get().adapter(BrandConfig::class.java).fromJson(Okio.buffer(Okio.source(it)))!!
    }

    val examGuid: String? = context.getString(R.string.exam_guid)

    /**
     * ppId falls back to the package name, and appName falls back to the app_name string.
     */
    val appId: String = brandConfig.ppId ?: context.packageName

    val appName: String = brandConfig.appName ?: context.getString(R.string.app_name)

    /**
     * With no cloud folder this is an empty string, never null.
     */
    val cloudFolder: String = brandConfig.cloudFolder.orEmpty()

    /**
     * Questions of the day a user without Ultimate or a subscription may answer.
     */
    val qotdsRequired: Int = brandConfig.qotdLimit?.toIntOrNull() ?: 0

    /**
     * Any primary theme color in the config counts as custom bar colors.
     */
    fun hasCustomBarColors() = brandConfig.primaryThemeColor != null

    /**
     * A partnership brand shows the partner's logo and names the readiness screen "Subject Focus".
     */
    val isSubjectFocus: Boolean = brandConfig.isPartnership == true

    /**
     * Whether the brand sells premium (an always-premium app has nothing to unlock).
     */
    fun hasPremium() = brandConfig.alwaysPremiumApp != "1"
}
