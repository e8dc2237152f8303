package com.cyriro.extensions

import com.cyriro.cache.UserAppMetadata
import com.cyriro.billing.PremiumStatus
import com.cyriro.platform.Preferences
import com.cyriro.platform.PremiumManager

/**
 * Whether a user without ultimate or subscription access has attempted
 * at least the number of QOTDs set in the brand config.
 */
fun UserAppMetadata.hasDoneAllTheQotds(brandConfigHelper: Preferences): Boolean {
    // ULTIMATE and SUBSCRIPTION never hit the limit; all other statuses do once attempts reach
    // qotdsRequired.
    return when (PremiumManager.status) {
        PremiumStatus.ULTIMATE, PremiumStatus.SUBSCRIPTION -> false
        else -> attemptedQotDAnswers >= brandConfigHelper.qotdsRequired
    }
}
